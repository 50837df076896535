/*
 * Keeps three composable lambdas as single shared objects, built once and reused on every
 * composition: the app content, the login gate inside it, and the per-tab screen for
 * AnimatedContent. Each one only forwards to ScreenContentLambda or AnimatedContentLambda.
 */
package com.lansarex.romtool

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /** The login gate, then the main screen. */
    val loginGateContent: @Composable () -> Unit = { ScreenContentLambda.toggleScreen() }

    /** The activity's content: the login gate inside RomToolTheme. */
    val appContent: @Composable () -> Unit = { ScreenContentLambda.themedContent() }

    /** The screen of the selected tab, for AnimatedContent. */
    val tabScreenContent: @Composable AnimatedContentScope.(NavItem) -> Unit = { AnimatedContentLambda.instance(this, it) }
}
