/*
 * Holds one shared function object that accepts a string and ignores it.
 */
package unnamed

object NoOpStringLambda : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(value: String) {
        // 无需处理
    }
}
