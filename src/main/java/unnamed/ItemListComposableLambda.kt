package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

// 重组时以相同参数重新调用 dropdownSelector
internal class ItemListComposableLambda(
    private val title: String,
    private val items: List<String>,
    private val label: String,
    private val onSelect: (String) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val changed: Int,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Sets the lowest bit of the stored changed mask so dropdownSelector runs again instead of
     * skipping; the caller's recomposeFlags is ignored.
     */
    override operator fun invoke(composer: Composer, recomposeFlags: Int) {
        dropdownSelector(
            title,
            items,
            label,
            onSelect,
            modifier,
            enabled,
            composer,
            updateChangedFlags(changed or 1),
            flags,
        )
    }
}
