/*
 * Fixes the main screen's tab order and draws the post-login screen as a Scaffold whose bottom bar
 * and body get the same selected-tab state object, so a change made through either is seen by the
 * other. navOrderRank gives -1 for an item not in mainTabs.
 */
package com.lansarex.romtool

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** The main screen's tabs, in bar order. */
val mainTabs: List<NavItem> = listOf(RomSearch.ROM_SEARCH, CloudExtract.CLOUD_EXTRACT)

/** A tab's place in the bar; the screen transition slides forward towards a higher rank. */
fun navOrderRank(item: NavItem): Int = mainTabs.indexOf(item)

/** The main screen shown after login: the bottom bar with the two tabs over the selected tab's screen. */
@Composable
fun MainScreen() {
    // Starts on the ROM search tab; remember keeps the choice across recompositions but not after
    // MainScreen leaves the composition.
    val selected: MutableState<NavItem> = remember { mutableStateOf(RomSearch.ROM_SEARCH) }
    Scaffold(bottomBar = { NavBarLambda(mainTabs, selected)() }) { padding ->
        MainScreenContent(selected)(padding)
    }
}
