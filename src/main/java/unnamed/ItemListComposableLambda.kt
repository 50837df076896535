/*
 * Holds dropdownSelector's arguments in fixed private fields, so the call can be passed around as
 * an object and replayed on each composition without rebuilding its arguments.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// 以相同参数调用 dropdownSelector
internal class ItemListComposableLambda(
    private val title: String,
    private val items: List<String>,
    private val label: String,
    private val onSelect: (String) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
) {

    @Composable
    operator fun invoke() {
        dropdownSelector(
            title,
            items,
            label,
            onSelect,
            modifier,
            enabled,
        )
    }
}
