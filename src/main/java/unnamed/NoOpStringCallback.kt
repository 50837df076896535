/*
 * A shared string callback that ignores every value it gets.
 */
package unnamed

/**
 * 空字符串回调
 */
object NoOpStringCallback : (String) -> Unit {
    override fun invoke(text: String) {
    }
}
