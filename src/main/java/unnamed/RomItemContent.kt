/*
 * Composable taking a RomItem with its selected state, label and enabled flag, plus click, delete,
 * text and selection callbacks.
 */
package unnamed

import androidx.compose.runtime.Composable
import com.lansarex.romtool.data.model.RomItem

@Composable
fun RomItemContent(
    item: RomItem,
    onPrimaryClick: () -> Unit,
    onDelete: () -> Unit,
    onTextChange: (String) -> Unit,
    onSelectChange: (Boolean) -> Unit,
    selected: Boolean,
    label: String,
    enabled: Boolean,
    onSecondaryClick: () -> Unit
) { }
