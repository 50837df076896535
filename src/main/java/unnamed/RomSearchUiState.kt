package unnamed

import com.lansarex.romtool.data.model.RomItem

/**
 * No field has a default, so every value must be given on construction; change single fields with
 * copy so the rest carry over. The c16-prefixed fields sit apart from the plain search lists,
 * alongside isC16Mode, except c16Unavailable, which follows downloadResult.
 */
data class RomSearchUiState(
    val isLoading: Boolean,
    val loadingProgress: String,
    val categories: List<String>,
    val seriesList: List<String>,
    val devices: List<String>,
    val osVersions: List<String>,
    val flashTypes: List<String>,
    val selectedCategory: String,
    val selectedSeries: String,
    val selectedDevice: String,
    val selectedOsVersion: String,
    val selectedFlashType: String,
    val seriesEnabled: Boolean,
    val deviceEnabled: Boolean,
    val keyword: String,
    val results: List<RomItem>,
    val totalCount: Int,
    val statusMessage: String,
    val errorMessage: String?,
    val copiedMessage: String?,
    val isC16Mode: Boolean,
    val c16Devices: Map<String, Map<String, List<String>>>,
    val c16DeviceNames: List<String>,
    val c16SelectedDevice: String,
    val c16Regions: List<String>,
    val c16SelectedRegion: String,
    val c16Versions: List<String>,
    val c16SelectedVersion: String,
    val c16SelectedIndex: Int,
    val isC16Loading: Boolean,
    val c16Links: List<String>,
    val c16FetchedLinks: Map<String, String>,
    val c16FetchingKey: String?,
    val isDownloading: Boolean,
    val downloadProgress: DownloadProgress?,
    val downloadFilename: String,
    val downloadResult: String?,
    val c16Unavailable: Boolean,
    val resolvedLink: String?,
    val parseError: String?
)
