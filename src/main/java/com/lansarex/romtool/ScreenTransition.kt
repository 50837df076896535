/*
 * Picks the direction of a screen change from the ranks of the old and new NavItem, then pairs a
 * fade from fully transparent with a full-width horizontal slide.
 */
package com.lansarex.romtool

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

object ScreenTransition : (AnimatedContentTransitionScope<NavItem>) -> ContentTransform {
    
    override fun invoke(scope: AnimatedContentTransitionScope<NavItem>): ContentTransform {
        // If the target ranks higher, the new screen enters from the right at +width and the old
        // one leaves to the left at -width. Equal or lower ranks reverse both slides.
        val isMovingForward = navOrderRank(scope.targetState) > navOrderRank(scope.initialState)
        return fadeIn(initialAlpha = 0f) + 
               slideInHorizontally { if (isMovingForward) it else -it } togetherWith
               fadeOut(targetAlpha = 0f) + 
               slideOutHorizontally { if (isMovingForward) -it else it }
    }
}
