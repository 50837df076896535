package unnamed

suspend fun resolveLinkCallback(
    viewModel: RomSearchViewModel,
    source: String?,
    downloadUrl: String?,
    onInstalled: (String) -> Unit,
) {
    // Nullable source and URL go straight to resolveLink; an exception skips onInstalled.
    val directUrl = viewModel.repository.resolveLink(source, downloadUrl)
    onInstalled(directUrl)
}
