package unnamed

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadLink(host: RomSearchViewModel, romIndex: Int) {
    try {
        val device = host.uiState.value.c16SelectedDevice
        val region = host.uiState.value.c16SelectedRegion
        // Device and region are read once beforehand, and the fetch itself runs on the IO
        // dispatcher.
        val links = withContext(Dispatchers.IO) { host.repository.fetchDownloadLinks(device, region, romIndex) }
        // The loading flag is cleared on both success and failure; a cancelled load leaves it.
        host.uiState.value = host.uiState.value.copy(isC16Loading = false, c16Links = links)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { host.uiState.value = host.uiState.value.copy(errorMessage = "获取直链失败: ${e.message}", isC16Loading = false) }
}

/**
 * The coroutine ActionLambda launches when a C16 version is chosen: loads that version's links.
 */
internal class LoadLinkCoroutine(private val host: RomSearchViewModel, private val romIndex: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadLink(host, romIndex)
}
