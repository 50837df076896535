/*
 * Animates the scroll state to the maximum value read at the start of the call.
 */
package unnamed

import androidx.compose.foundation.ScrollState

/**
 * 滚动到底部任务
 */
suspend fun ScrollToBottomTask(scrollState: ScrollState) {
    scrollState.animateScrollTo(scrollState.maxValue)
}
