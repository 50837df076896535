/*
 * Renders one dropdown entry per string, showing each through EllipsizedText.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DropdownItems(items: List<String>, onSelect: (String) -> Unit, expanded: MutableState<Boolean>) {
    // Only the first 200 items appear; selecting one reports it to onSelect, then closes the menu
    // through the shared expanded state.
    items.take(200).forEach { item ->
        DropdownMenuItem(
            text = { EllipsizedText(item)() },
            onClick = {
                onSelect(item)
                expanded.value = false
            }
        )
    }
}
