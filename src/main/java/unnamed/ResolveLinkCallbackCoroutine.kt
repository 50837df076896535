package unnamed

suspend fun resolveLinkCallback(
    viewModel: RomSearchViewModel,
    source: String,
    downloadUrl: String,
    onResolved: (String) -> Unit,
) {
    // Source and URL go straight to resolveLink, which gives "" when resolving fails.
    val directUrl = viewModel.repository.resolveLink(source, downloadUrl)
    onResolved(directUrl)
}
