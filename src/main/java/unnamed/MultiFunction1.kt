/*
 * Uses caseId to pick the behavior applied to the argument and the captured value: filtering ROM
 * items, printing collection or map entries, indexing match groups, building strings, copying
 * exceptions, or releasing a semaphore.
 */
package unnamed

import com.lansarex.romtool.data.model.RomItem

// Several one-argument lambdas share this body; caseId selects which one runs.
class MultiFunction1(
    val captured: Any?,
    val caseId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            // Matches only items from source C16 whose version is in the captured set.
            0 -> { val item = p1 as RomItem; item.source == "C16" && (captured as HashSet<Any?>).contains(item.version) }
            1 -> if (p1 === captured) "(this Collection)" else p1.toString()
            // A key or value that is the map itself prints as (this Map) instead of recursing into
            // the map's own toString.
            2 -> { val entry = p1 as Map.Entry<*, *>; val map = captured as kotlin.collections.AbstractMap<*, *>; (if (entry.key === map) "(this Map)" else entry.key.toString()) + "=" + (if (entry.value === map) "(this Map)" else entry.value.toString()) }
            3 -> (captured as () -> Any?).invoke()
            4 -> { val index = (p1 as Number).toInt(); (captured as MatchGroupCollection)[index] }
            5 -> { val str = p1 as String; (captured as String) + str }
            6 -> { val range = p1 as IntRange; (captured as CharSequence).substring(range) }
            7 -> {
                val original = p1 as Throwable
                val constructor = captured as (Throwable) -> Any?
                // Keep the copy only if it carries the original message
                runCatching {
                    val copy = constructor(original) as Throwable
                    // A copy whose message equals original.toString() is still kept; a different
                    // message or a throwing constructor yields null.
                    if (original.message != copy.message && copy.message != original.toString()) null else copy
                }.getOrNull()
            }
            else -> { (captured as kotlinx.coroutines.sync.Semaphore).release(); Unit }
        }
    }
}
