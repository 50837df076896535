/*
 * Draws the arrow for a dropdown, reading the shared expanded state so the icon recomposes
 * whenever that state flips.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DropdownArrowIcon(expandedState: MutableState<Boolean>) {
    // Shows the up arrow while expanded and the down arrow while collapsed; a null
    // contentDescription lets accessibility services treat it as decorative.
    Icon(
        if (expandedState.value) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
        contentDescription = null,
        tint = AppColors.warning
    )
}
