/*
 * A no-op String callback, usable wherever a path handler is required.
 */
package unnamed

internal object EmptyStringCallback : Function1<String, Unit> {
    override fun invoke(path: String) {
    }
}
