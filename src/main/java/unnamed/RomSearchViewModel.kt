/*
 * Holds the ROM search screen's state in one MutableStateFlow, exposed read-only through
 * uiStateFlow, and every handler updates it by copying the current value. Construction starts
 * loadCategories on viewModelScope. search() checks the selection gates in order and hands a
 * snapshot of the state to a search coroutine on the IO dispatcher. parseLink chains downloads
 * through parseJob. openLink passes plain URLs straight back and resolves "__link__:" ones in a
 * coroutine.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lansarex.romtool.data.model.RomItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RomSearchViewModel(application: Application) : AndroidViewModel(application) {
    val repository = RomListFetcher(application)
    val downloader = FileDownloader()

    /**
     * The state every handler reads and writes; the screen collects [uiStateFlow].
     *
     * Positional initial state: loading is on and every selector list starts with its "all"
     * placeholder, which is also the initial selection, so search() stops at its first check until
     * the user picks something.
     */
    val uiState: MutableStateFlow<RomSearchUiState> = MutableStateFlow(
        RomSearchUiState(
            true,
            "正在加载...",
            listOf("全部分类"),
            listOf("全部型号"),
            listOf("全部机型"),
            listOf("全部版本"),
            listOf("全部类型", "卡刷包", "线刷包"),
            "全部分类",
            "全部型号",
            "全部机型",
            "全部版本",
            "全部类型",
            false,
            false,
            "",
            emptyList(),
            0,
            "正在加载...",
            null,
            null,
            false,
            emptyMap(),
            emptyList(),
            "",
            emptyList(),
            "",
            emptyList(),
            "",
            -1,
            false,
            emptyList(),
            emptyMap(),
            null,
            false,
            null,
            "",
            null,
            false,
            null,
            null
        )
    )

    val uiStateFlow: StateFlow<RomSearchUiState> = uiState.asStateFlow()

    /**
     * Holds the last job launched by parseLink so the next one can join it before starting; every
     * accepted call replaces it, and it is never cleared here.
     */
    var parseJob: Job? = null

    init {
        viewModelScope.launch {
            loadCategories(this@RomSearchViewModel)
        }
    }

    fun search() {
        val currentState = uiState.value
        val keyword = currentState.keyword.trim()
        val selectedCategory = currentState.selectedCategory

        // Each gate is skipped when the trimmed keyword is non-empty, so " a " searches at once
        // with keyword "a" whatever the selectors show; otherwise a chosen category with series
        // still "全部型号" stops at the second gate with empty results.
        if (selectedCategory == "全部分类" && keyword.isEmpty()) {
            uiState.value = currentState.copy(
                results = emptyList(),
                errorMessage = "已加载 ${repository.roms.size} 条ROM | 请先选择分类"
            )
            return
        }

        val selectedSeries = currentState.selectedSeries
        if (selectedSeries == "全部型号" && keyword.isEmpty()) {
            uiState.value = currentState.copy(
                results = emptyList(),
                errorMessage = "已选择: $selectedCategory | 请选择型号系列"
            )
            return
        }

        val selectedDevice = currentState.selectedDevice
        if (selectedDevice == "全部机型" && keyword.isEmpty()) {
            uiState.value = currentState.copy(
                results = emptyList(),
                errorMessage = "已选择: $selectedCategory > $selectedSeries | 请选择具体机型或输入关键词搜索"
            )
            return
        }

        // The coroutine gets the state read at the start of search() and the trimmed keyword, so
        // selector changes made after this call are not seen by the running search.
        viewModelScope.launch(Dispatchers.IO) {
            RomSearchCoroutine(this@RomSearchViewModel, currentState, keyword).run()
        }
    }

    fun onC16DeviceChanged(device: String) {
        val currentState = uiState.value
        // An unknown device gives empty lists, an empty region and index -1. Otherwise the first
        // region and its first version are preselected.
        val regionMap = currentState.c16Devices[device]
        // Regions follow the map's key order. For example, {"CN": [v1, v2], "GL": [v3]} gives
        // regions [CN, GL], region CN, versions [v1, v2], version v1 and index 0. A known device
        // whose first region has no versions gets version "" and index -1.
        val regions = regionMap?.keys?.toList() ?: emptyList()
        val firstRegion = regions.firstOrNull() ?: ""
        val versions = regionMap?.get(firstRegion) ?: emptyList()
        val firstVersion = versions.firstOrNull()

        // Links are cleared on every call, even for an unknown device.
        uiState.value = currentState.copy(
            c16SelectedDevice = device,
            c16Regions = regions,
            c16SelectedRegion = firstRegion,
            c16Versions = versions,
            c16SelectedVersion = firstVersion ?: "",
            c16SelectedIndex = if (versions.isNotEmpty()) 0 else -1,
            c16Links = emptyList()
        )
    }

    fun openLink(source: String, url: String, onLink: (String) -> Unit) {
        // Only "__link__:" values need resolving. Anything else goes straight to onLink.
        if (!url.startsWith("__link__:")) {
            onLink(url)
            return
        }

        // Plain URLs reach onLink synchronously on the caller's thread; resolved ones reach it
        // later from this coroutine.
        viewModelScope.launch {
            resolveLinkCallback(this@RomSearchViewModel, source, url, onLink)
        }
    }

    fun parseLink(item: RomItem) {
        val currentState = uiState.value
        // isDownloading is set before the coroutine is launched, so a second tap that arrives
        // before the first job starts is already rejected here.
        if (currentState.isDownloading) return

        uiState.value = currentState.copy(
            isDownloading = true,
            resolvedLink = null,
            loadingProgress = "正在解析链接...",
            parseError = null
        )

        // A cancelled download may still be leaving its read loop; the next one waits for it.
        val previousJob = parseJob
        parseJob = viewModelScope.launch {
            previousJob?.join()
            DownloadRomCoroutine(item, this@RomSearchViewModel)
        }
    }
}
