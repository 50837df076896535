package com.lansarex.romtool

import androidx.compose.animation.AnimatedContentTransitionScope

// ════════════════════════════════════════
// AnimatedContent 的滑动偏移：按目标是否为 RomSearch 决定正负，
// mode 1 与 mode 0 方向相反。
class SlideOffsetLambda(private val scope: AnimatedContentTransitionScope<*>, private val mode: Int) : (Int) -> Int {
    override fun invoke(offset: Int): Int = when (mode) {
        // For offset 100 with target RomSearch, mode 0 gives -100 and mode 1 gives 100.
        0 -> if (scope.targetState == RomSearch.ROM_SEARCH) -offset else offset
        else -> if (scope.targetState != RomSearch.ROM_SEARCH) -offset else offset
    }
}
