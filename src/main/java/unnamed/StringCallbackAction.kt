/*
 * When invoked, calls the stored callback with the stored value; every kind takes the same path.
 */
package unnamed

class StringCallbackAction(private val kind: Int, private val callback: (String) -> Unit, private val value: String) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> callback(value)
            else -> callback(value)
        }
    }
}
