/*
 * Reads the held list at the given index, then returns null.
 */
package unnamed

class IndexedListGetter(private val list: List<*>, private val take: Int) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}
