/*
 * Renders one row of a lazy ROM list. It reads the item at index, derives its C16 link and
 * fetching flag from the view-model state, and passes them to romItemCard with action objects
 * bound to the same viewModel and item.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lansarex.romtool.data.model.RomItem

/** itemsIndexed 中单个 ROM 条目的内容 */
internal class RomItemsIndexedContent(
    val items: List<RomItem>,
    val state: State<RomSearchUiState>,
    val context: Context,
    val viewModel: RomSearchViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isC16 = item.source == "C16"
        // The link is looked up by version, so it is null for non-C16 items and for items whose
        // link has not been fetched yet.
        val c16Link = if (isC16) state.value.c16FetchedLinks[item.version] else null
        // Items that share a version all show as fetching while that key is in progress.
        val isFetching = isC16 && state.value.c16FetchingKey == item.version

        // Only C16 items get a fetch action, which uses mode 1. The download action below uses
        // mode 0.
        val fetchAction = if (isC16) ActionRunner(viewModel, item, 1) else null

        romItemCard(
            item,
            CopyLinkAction(isC16, c16Link, context, viewModel, item),
            ActionRunner(viewModel, item, 0),
            RomLinkCallback(viewModel, item, context, 0),
            RomLinkCallback(viewModel, item, context, 2),
            isC16, c16Link, isFetching, fetchAction
        )
    }
}
