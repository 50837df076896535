package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchDirectLinkCoroutine(
    private val viewModel: RomSearchViewModel,
    private val deviceKey: String
) {
    private val uiState get() = viewModel.uiState

    suspend fun run() {
        try {
            val repo = viewModel.repository
            var region = ""
            var model = ""
            var deviceIndex = -1
            // The inner break only leaves the model loop, and the deviceIndex check then ends the
            // region scan. The first match wins.
            for ((reg, models) in repo.regionNames) {
                for ((mon, devices) in models) {
                    val idx = devices.indexOf(deviceKey)
                    if (idx >= 0) { region = reg; model = mon; deviceIndex = idx; break }
                }
                if (deviceIndex >= 0) break
            }
            // Every exit path clears c16FetchingKey, so the fetching state always ends.
            if (deviceIndex < 0) {
                uiState.value = uiState.value.copy(errorMessage = "未找到C16设备信息", c16FetchingKey = null)
                return
            }

            // The fetch runs on the IO dispatcher. An empty result becomes the caught error, and
            // only the first link is stored under deviceKey.
            val links = withContext(Dispatchers.IO) {
                DownloadLinkFetcher(repo, region, model, deviceIndex).fetch()
            }
            if (links.isEmpty()) throw Exception("服务器未返回下载链接")

            val directUrl = links.first()
            uiState.value = uiState.value.copy(
                copiedMessage = "直链获取成功",
                c16FetchedLinks = uiState.value.c16FetchedLinks.toMutableMap().apply { put(deviceKey, directUrl) },
                c16FetchingKey = null
            )
        } catch (e: Exception) {
            uiState.value = uiState.value.copy(errorMessage = "获取直链失败: ${e.message}", c16FetchingKey = null)
        }
    }
}
