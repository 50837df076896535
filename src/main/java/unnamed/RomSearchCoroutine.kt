/*
 * Filters the repository's ROM list by the selected category, series, device, OS version, flash
 * type and a free-text query. It then merges split-volume entries and publishes up to 500 results
 * with a count message into the view model's UI state. The filter snapshot is fixed when the
 * object is built.
 */
package unnamed

import com.lansarex.romtool.data.model.RomItem
import java.util.Locale
import kotlinx.coroutines.flow.update

class RomSearchCoroutine(
    private val viewModel: RomSearchViewModel,
    private val filter: RomSearchUiState,
    private val query: String
) {
    private val uiState get() = viewModel.uiState

    suspend fun run() {
        // Each filter left at its default value skips its check, and category and series also pass
        // when matchesBrand or matchesModel accepts the device. A blank query matches everything.
        val matches = viewModel.repository.roms.filter { item ->
            if (filter.selectedCategory != "全部分类" &&
                item.category != filter.selectedCategory &&
                !viewModel.repository.matchesBrand(item.device, filter.selectedCategory)) false
            else if (filter.selectedSeries != "全部型号" &&
                item.series != filter.selectedSeries &&
                !viewModel.repository.matchesModel(item.device, filter.selectedSeries)) false
            else if (filter.selectedDevice != "全部机型" && item.device != filter.selectedDevice) false
            else if (filter.selectedOsVersion != "全部版本" && item.osVersion != filter.selectedOsVersion) false
            else if (filter.selectedFlashType != "全部类型" && item.flashType != filter.selectedFlashType) false
            else if (query.trim().isNotEmpty() && !item.device.lowercase().contains(query.trim().lowercase()) &&
                !item.codename.lowercase().contains(query.trim().lowercase()) &&
                !item.version.lowercase().contains(query.trim().lowercase()) &&
                !item.brand.lowercase().contains(query.trim().lowercase())) false
            else true
        }
        // 合并分卷下载
        val merged = matches.groupBy { item ->
            if (item.version.isEmpty()) "unique|${item.downloadUrl}"
            else "${item.device}|${item.version}|${item.region}|${item.flashType}"
        }
        // Items with an empty version are keyed by their own URL, so they are never merged. For
        // larger groups the first item is kept, and the non-empty URLs of the rest go into
        // downloadUrls; three parts give one entry with two extra URLs.
        val displayRoms = merged.values
            .map { candidates ->
                if (candidates.size == 1) candidates[0]
                else candidates.first().copy(
                    downloadUrls = candidates.drop(1).mapNotNull { it.downloadUrl.takeIf { it.isNotEmpty() } }
                )
            }

        // The message counts every merged result; 620 found reports 620 with a note, while results
        // holds only the first 500.
        uiState.update { it.copy(
            results = displayRoms.take(500),
            statusMessage = "找到 ${displayRoms.size} 条ROM${if (displayRoms.size > 500) " (显示前500条)" else ""}"
        ) }
    }
}
