/*
 * A zero-argument view model callback: type 0 stops the download by setting the downloader flag,
 * cancelling parseJob and clearing progress with a status message in uiState, and any other type
 * calls search().
 */
package unnamed

internal class ActionReference(
    private val viewModel: RomSearchViewModel,
    private val type: Int
) : () -> Unit {

    override operator fun invoke() {
        when (type) {
            0 -> {
                viewModel.downloader.cancelled = true
                viewModel.parseJob?.cancel()
                viewModel.uiState.value = viewModel.uiState.value
                    .copy(statusMessage = "\u4e0b\u8f7d\u5df2\u53d6\u6d88", isDownloading = false, downloadProgress = null)
            }
            else -> viewModel.search()
        }
    }
}
