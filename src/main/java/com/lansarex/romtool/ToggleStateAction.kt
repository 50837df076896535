/*
 * A callback that writes a Boolean state by mode: mode 3 clears it, mode 0 sets it, and every
 * other mode flips it.
 */
package com.lansarex.romtool

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.BackgroundFetcher

// ════════════════════════════════════════
// 按 mode 设置或切换布尔状态的回调；
// mode 0 还会先在 IO 线程启动后台任务。
// ════════════════════════════════════════
class ToggleStateAction(private val toggle: MutableState<Boolean>, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // The scope is made per call and not kept, so no screen's lifetime cancels the
                // fetch. toggle is set to true at once, without waiting for the fetch.
                CoroutineScope(Dispatchers.IO).launch {
                    BackgroundFetcher().fetchBackground()
                }
                toggle.value = true
            }
            1 -> toggle.value = !toggle.value
            2 -> toggle.value = !toggle.value
            3 -> toggle.value = false
            else -> toggle.value = !toggle.value
        }
    }
}
