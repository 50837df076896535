package unnamed

import com.lansarex.romtool.data.model.RomItem
import java.io.File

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
            errorMessage = "链接解析失败，请重新登录",
            isDownloading = false
        )
        return
    }

    // The URL's last path segment, without its query, names the file until the server gives its
    // own name. A link without one gets the default name.
    val fileName = downloadUrl.trim().substringAfterLast("/").substringBefore("?").ifEmpty { "rom_download.zip" }

    viewModel.uiState.value = viewModel.uiState.value.copy(
        downloadFilename = fileName
    )

    val result = viewModel.downloader.resolveAndDownload(
        url = downloadUrl,
        concurrency = 8,
        onProgress = { progress -> updateDownloadProgress(viewModel, progress) },
        onFileNameResolved = { name -> viewModel.uiState.value = viewModel.uiState.value.copy(downloadFilename = name) }
    )
    onDownloadComplete(viewModel, result)
}

/**
 * Shows the latest progress in the overlay.
 */
fun updateDownloadProgress(viewModel: RomSearchViewModel, progress: DownloadProgress) {
    viewModel.uiState.value = viewModel.uiState.value.copy(downloadProgress = progress)
}

/**
 * Ends the download state: the overlay closes, a finished file is announced as a success and a
 * failure as an error.
 */
fun onDownloadComplete(viewModel: RomSearchViewModel, result: Result<File>) {
    viewModel.uiState.value = viewModel.uiState.value.copy(
        isDownloading = false,
        downloadProgress = null,
        downloadResult = result.getOrNull()?.path,
        copiedMessage = if (result.isSuccess) {
            "下载完成: ${result.getOrThrow().name}"
        } else null,
        errorMessage = if (result.isFailure) {
            "下载失败: ${result.exceptionOrNull()?.message}"
        } else null
    )
}
