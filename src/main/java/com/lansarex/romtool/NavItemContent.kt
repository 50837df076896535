/*
 * Serves three roles by mode. Mode 0 draws a nav icon, filled when active; modes 1 and 2 search
 * text for the first delimiter; other modes add a coroutine context element. The meaning of
 * payload and active depends on the mode, and the casts need matching types.
 */
package com.lansarex.romtool

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import kotlin.coroutines.CoroutineContext

@Suppress("UNCHECKED_CAST")
class NavItemContent(private val mode: Int, private val active: Boolean, private val payload: Any) {
    constructor(item: NavItem, isSelected: Boolean) : this(0, isSelected, item)

    @Composable
    fun Content() {
        val item = payload as NavItem
        Icon(imageVector = if (active) item.filledIcon else item.outlinedIcon, contentDescription = item.label)
    }

    // 1、2：查找分隔符；其余：合并协程上下文
    operator fun invoke(first: Any, second: Any): Any? = when (mode) {
        1, 2 -> findDelimiter(first as CharSequence, (second as Number).toInt())
        else -> (first as CoroutineContext).plus(second as CoroutineContext.Element)
    }

    fun findDelimiter(sequence: CharSequence, fromIndex: Int): Pair<Int, Int>? {
        return if (mode == 1) {
            val chars = payload as CharArray
            // Here active is the ignoreCase flag, and every match is one char long.
            val pos = sequence.indexOfAny(chars, fromIndex, active)
            if (pos >= 0) pos to 1 else null
        } else {
            val delimiters = payload as List<String>
            // A single case-sensitive delimiter uses plain indexOf. For example, "a--b" with "--"
            // from index 0 gives 1 to 2.
            if (!active && delimiters.size == 1) {
                val delim = delimiters.single()
                val pos = sequence.indexOf(delim, fromIndex, false)
                if (pos >= 0) pos to delim.length else null
            } else {
                val start = if (fromIndex < 0) 0 else fromIndex
                // The range includes index length, where only an empty delimiter can match. At
                // each index the first listed delimiter that matches wins, not the longest one.
                for (i in start..sequence.length) {
                    val match = delimiters.firstOrNull { sequence.startsWith(it, i, ignoreCase = active) }
                    if (match != null) return i to match.length
                }
                null
            }
        }
    }
}
