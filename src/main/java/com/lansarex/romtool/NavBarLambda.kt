/*
 * Draws the navigation bar with a translucent surface background and no tonal elevation. It hands
 * its RowScope to a NavBarContent built fresh on each composition, which lays out the items.
 */
package com.lansarex.romtool

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import unnamed.AppColors

class NavBarLambda(private val items: List<NavItem>, private val selectedTab: MutableState<NavItem>) {
    @Composable
    operator fun invoke() {
        NavigationBar(containerColor = AppColors.surface.copy(alpha = 0.75f), contentColor = Color.White, tonalElevation = 0.dp) {
            with(NavBarContent(items, selectedTab)) { render() }
        }
    }
}
