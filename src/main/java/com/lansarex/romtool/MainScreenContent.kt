/*
 * Draws the main screen: a full-size box in the tertiary color, the loaded background bitmap over
 * it when one exists, and a padded area showing the screen for the current NavItem. Because
 * screenState.value is read during composition, writing a new NavItem to that state recomposes
 * this content and starts an animated switch.
 */
package com.lansarex.romtool

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import unnamed.AppColors
import unnamed.BackgroundImageLoader

/**
 * Holds the caller's MutableState itself rather than a copy, so any holder of the same state
 * object can change the screen shown here.
 */
class MainScreenContent(
    private val screenState: MutableState<NavItem>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(AppColors.tertiary)) {
            // Background image at alpha 0.5f
            BackgroundImageLoader.backgroundImage.value?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.5f
                )
            }
            
            // Content area inset by the given padding
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)) {
                // AnimatedContent compares each new NavItem with the previous one and runs
                // ScreenTransition between them. The padding sits outside it, so the outgoing and
                // incoming screens share the same inset.
                AnimatedContent(
                    targetState = screenState.value,
                    transitionSpec = ScreenTransition,
                    label = "screen_transition",
                    content = ComposableSingletons.tabScreenContent
                )
            }
        }
    }
}
