/*
 * Picks the screen for an animated content switch from the NavItem's type. Callers share the one
 * instance, and any other item type renders nothing.
 */
package com.lansarex.romtool

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import unnamed.CloudExtractScreen
import unnamed.RomSearchScreen

// ════════════════════════════════════════
// AnimatedContent 的内容：按 NavItem 的类型显示对应页面
class AnimatedContentLambda private constructor() {
    companion object {
        val instance = AnimatedContentLambda()
    }
    @Composable
    operator fun invoke(scope: AnimatedContentScope, navItem: NavItem) {
        // The scope argument is not read here.
        when (navItem) {
            is RomSearch -> RomSearchScreen()
            is CloudExtract -> CloudExtractScreen()
            else -> {}
        }
    }
}
