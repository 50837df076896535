package unnamed

import com.lansarex.romtool.data.model.RomItem

internal suspend fun resolveRomLink(
    viewModel: RomSearchViewModel,
    item: RomItem,
    onInstalled: (String) -> Unit,
) {
    // If resolveLink throws, onInstalled is never called; nothing is caught here.
    val directUrl = viewModel.repository.resolveLink(item.source, item.downloadUrl)
    onInstalled(directUrl)
}
