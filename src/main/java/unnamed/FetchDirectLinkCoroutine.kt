package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchDirectLinkCoroutine(
    private val viewModel: RomSearchViewModel,
    private val fileName: String
) {
    private val uiState get() = viewModel.uiState

    suspend fun run() {
        try {
            val repo = viewModel.repository
            var device = ""
            var region = ""
            var versionIndex = -1
            // The inner break only leaves the region loop, and the versionIndex check then ends the
            // device scan. The first match wins.
            for ((dev, regions) in repo.c16Devices) {
                for ((reg, files) in regions) {
                    val idx = files.indexOf(fileName)
                    if (idx >= 0) { device = dev; region = reg; versionIndex = idx; break }
                }
                if (versionIndex >= 0) break
            }
            // Every exit path clears c16FetchingKey, so the fetching state always ends.
            if (versionIndex < 0) {
                uiState.value = uiState.value.copy(errorMessage = "未找到C16设备信息", c16FetchingKey = null)
                return
            }

            // The fetch runs on the IO dispatcher. An empty result becomes the caught error, and
            // only the first link is stored under fileName.
            val links = withContext(Dispatchers.IO) {
                DownloadLinkFetcher(repo, device, region, versionIndex).fetch()
            }
            if (links.isEmpty()) throw Exception("服务器未返回下载链接")

            val directUrl = links.first()
            uiState.value = uiState.value.copy(
                copiedMessage = "直链获取成功",
                c16FetchedLinks = uiState.value.c16FetchedLinks.toMutableMap().apply { put(fileName, directUrl) },
                c16FetchingKey = null
            )
        } catch (e: Exception) {
            uiState.value = uiState.value.copy(errorMessage = "获取直链失败: ${e.message}", c16FetchingKey = null)
        }
    }
}
