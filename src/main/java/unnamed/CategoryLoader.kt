/*
 * Loads all repository data through a download callback, then publishes the category list and ROM
 * count to the shared UI state, or an error message if any exception is thrown.
 */
package unnamed

suspend fun loadCategories(host: RomSearchViewModel) {
    try {
        host.repository.loadAllData(DownloadCallback(host))
        val cats = host.repository.devicesByCategory.keys.sorted().filterNot { it == "POCO" }
        // Example: keys {B, POCO, A} give [A, B, 全部分类].
        val list = cats + listOf("全部分类")
        // The direct-link entry is put first only when C16 devices were loaded.
        val categories = if (host.repository.c16Devices.isNotEmpty()) listOf("C16直链") + list else list
        host.uiState.value = host.uiState.value.copy(categories = categories, isLoading = false, statusMessage = "已加载 ${host.repository.roms.size} 条ROM | 请选择分类")
    } catch (e: Exception) { host.uiState.value = host.uiState.value.copy(isLoading = false, errorMessage = "加载失败: ${e.message}") }
}
