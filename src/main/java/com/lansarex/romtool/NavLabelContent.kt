/*
 * Draws a nav item's label at 12sp, bold when the item is selected and normal otherwise.
 */
package com.lansarex.romtool

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class NavLabelContent(private val item: NavItem, private val isSelected: Boolean) {
    @Composable
    fun Content() {
        Text(text = item.label, fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
    }
}
