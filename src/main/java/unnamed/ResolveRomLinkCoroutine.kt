package unnamed

import com.lansarex.romtool.data.model.RomItem

internal suspend fun resolveRomLink(
    viewModel: RomSearchViewModel,
    item: RomItem,
    onResolved: (String) -> Unit,
) {
    // If resolveLink throws, onResolved is never called; nothing is caught here.
    val directUrl = viewModel.repository.resolveLink(item.source, item.downloadUrl)
    onResolved(directUrl)
}
