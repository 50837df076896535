package com.lansarex.romtool

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /** The login gate, then the main screen. */
    val lambda1: @Composable () -> Unit = { ScreenContentLambda.toggleScreen() }

    /** The activity's content: the login gate inside RomToolTheme. */
    val lambda2: @Composable () -> Unit = { ScreenContentLambda.iconScreen() }

    /** The screen of the selected tab, for AnimatedContent. */
    val lambda3: @Composable AnimatedContentScope.(NavItem) -> Unit = { AnimatedContentLambda.instance(this, it) }
}
