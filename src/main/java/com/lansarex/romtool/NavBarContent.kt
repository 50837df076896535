/*
 * Renders one material navigation bar item per NavItem, in list order. The item whose id equals
 * the shared selection's id is marked as selected. Clicking an item writes it into that same
 * MutableState, which recomposition then reads back to move the highlight.
 */
package com.lansarex.romtool

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import unnamed.AppColors

class NavBarContent(private val items: List<NavItem>, private val selection: MutableState<NavItem>) {
    @Composable
    fun RowScope.render() {
        for (item in items) {
            val isSelected = selection.value.id == item.id
            // Keyed on selection and item, so each item keeps one kind-0 ClickActionLambda across
            // recompositions.
            val onClick = remember(selection, item) { ClickActionLambda(0, item, selection) }
            NavigationBarItem(
                selected = isSelected, onClick = onClick,
                icon = { NavItemContent(item, isSelected).Content() },
                label = { NavLabelContent(item, isSelected).Content() },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppColors.primaryVariant,
                    selectedTextColor = AppColors.primaryVariant,
                    indicatorColor = AppColors.brand.copy(alpha = 0.2f),
                    unselectedIconColor = AppColors.warning,
                    unselectedTextColor = AppColors.warning,
                ),
            )
        }
    }
}
