/*
 * Packs three click callbacks into one function object, chosen by kind: 0 selects a nav tab, 1
 * toggles a partition in the view model state, and any other kind copies a link and shows a toast.
 * left and right must hold the types each branch casts to, or invoke throws ClassCastException.
 */
package com.lansarex.romtool

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.LinkedHashSet
import unnamed.ExtractViewModel
import unnamed.copyToClipboard

// ════════════════════════════════════════
// 三种点击回调：
// 0) 切换标签页
// 1) 切换分区的选中状态
// 2) 复制直链并提示
class ClickActionLambda(private val kind: Int, private val left: Any, private val right: Any) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val slot = right as MutableState<NavItem>
                slot.value = left as NavItem
            }
            1 -> {
                val vm = left as ExtractViewModel
                val part = right as String
                val state = vm.uiState
                val s = state.value
                val set = LinkedHashSet(s.selectedPartitions)
                if (set.contains(part)) set.remove(part) else set.add(part)
                // The LinkedHashSet keeps selection order and drops duplicates. Toggling "boot"
                // onto {system, vendor} stores partitionsInput "system,vendor,boot".
                state.value = s.copy(partitionsInput = set.joinToString(","), selectedPartitions = set)
            }
            else -> {
                val ctx = left as Context
                val value = right as String
                copyToClipboard(ctx, value)
                Toast.makeText(ctx, "直链已复制", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
