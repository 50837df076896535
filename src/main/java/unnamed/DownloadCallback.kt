/*
 * Each message replaces the previous loading text, while every other field of the current state is
 * copied unchanged.
 */
package unnamed

/**
 * Receives the loader's progress lines and shows the latest as the loading text.
 */
class DownloadCallback(private val host: RomSearchViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        host.uiState.value = host.uiState.value.copy(loadingProgress = message)
    }
}
