package unnamed

import com.lansarex.romtool.data.model.RomItem

/**
 * 下载 ROM 协程
 */
suspend fun DownloadRomCoroutine(rom: RomItem, viewModel: RomSearchViewModel) {
    // Links starting with "__link__:" must be resolved first. A null or empty result stops the
    // download.
    val downloadUrl = if (rom.downloadUrl.startsWith("__link__:")) {
        viewModel.repository.resolveLink(rom.source, rom.downloadUrl)
    } else {
        rom.downloadUrl
    }

    if (downloadUrl == null || downloadUrl.isEmpty()) {
        viewModel.uiState.value = viewModel.uiState.value.copy(
            errorMessage = "链接解析失败，请重新登录"
        )
        return
    }

    // The trimmed URL is used as the file name. A link of only spaces gets the default name.
    val fileName = downloadUrl.trim().ifEmpty { "rom_download.zip" }

    viewModel.uiState.value = viewModel.uiState.value.copy(
        statusText = fileName
    )

    val result = viewModel.fetcher.resolveAndDownload(
        shareUrl = downloadUrl,
        fileName = fileName,
        threadCount = 8,
        onProgress = { progress -> updateDownloadProgress(viewModel, progress) },
        onComplete = { filePath -> onDownloadComplete(viewModel, filePath) }
    )

    viewModel.uiState.value = viewModel.uiState.value.copy(
        errorMessage = if (result.isSuccess) {
            "下载完成: ${result.getOrThrow().name}"
        } else {
            "下载失败: ${result.exceptionOrNull()?.message}"
        }
    )
}
