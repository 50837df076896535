/*
 * Each instance casts its receiver to ExtractViewModel or RomSearchViewModel and rewrites that
 * model's uiState for one filter control. The branches use copy and reset the choices that depend
 * on the changed one: a category change resets series, device and results, a series change
 * rebuilds the device list, and a device change rebuilds the OS versions. Options are read from
 * viewModel.repository, through its roms list, its per-category maps and its matchesBrand,
 * matchesModel and versionRank helpers. Some branches then call search, after uiState has already
 * been written.
 */
package unnamed

// Forwards a dropdown selection or text-field value to the view model handler picked by [cmd].
class RomFilterSelectionHandler(
    val receiver: Any,
    private val cmd: Int
) : Function1<String, Unit> {
    override operator fun invoke(selection: String) {
        // The receiver must match the branch's cast: cmd 0 expects ExtractViewModel and every
        // other value expects RomSearchViewModel, otherwise a ClassCastException is thrown.
        when (cmd) {
            0 -> {
                val viewModel = receiver as ExtractViewModel
                // Only inputUrl changes, and copy carries the rest of the extract state over.
                viewModel.uiState.value = viewModel.uiState.value.copy(inputUrl = selection)
            }
            1 -> {
                val viewModel = receiver as RomSearchViewModel
                viewModel.onC16DeviceChanged(selection)
            }
            2 -> {
                val viewModel = receiver as RomSearchViewModel
                val current = viewModel.uiState.value
                // Versions are looked up through the nested map device, then region, then version
                // list, for the selected device. A missing device or region gives an empty list.
                // Example: ["A","B"] selects "A" at index 0, while an empty list gives "" and
                // index -1.
                val versionList = current.c16Devices[current.c16SelectedDevice]?.get(selection) ?: emptyList()
                val firstVersion = versionList.firstOrNull() ?: ""

                // Clearing c16Links drops the links that belonged to the previously selected
                // region.
                viewModel.uiState.value = current.copy(
                    c16SelectedRegion = selection,
                    c16Versions = versionList,
                    c16SelectedVersion = firstVersion,
                    c16SelectedIndex = if (versionList.isNotEmpty()) 0 else -1,
                    c16Links = emptyList()
                )
            }
            3 -> {
                val viewModel = receiver as RomSearchViewModel
                val repository = viewModel.repository

                // Choosing the C16 category switches the state into C16 mode. Any other category
                // goes through the ordinary series and device filter path.
                if (selection == "C16直链") {
                    val c16Devices = repository.c16Devices
                    // An empty device map means no C16 data is available. The state still enters
                    // C16 mode, but with c16Unavailable set and an error message instead of
                    // populated pickers.
                    if (c16Devices.isEmpty()) {
                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            selectedCategory = "C16直链",
                            results = emptyList(),
                            errorMessage = "C16设备未加载，请检查网络后重启应用",
                            isC16Mode = true,
                            c16Unavailable = true
                        )
                    } else {
                        // Defaults cascade from the alphabetically first device. Its regions keep
                        // the map's own order, which is not sorted, then the first region and that
                        // region's versions follow, and each step falls back to empty when the
                        // previous one found nothing.
                        val deviceNames = c16Devices.keys.sorted()
                        val firstDevice = deviceNames.firstOrNull() ?: ""
                        val regions = c16Devices[firstDevice]?.keys?.toList() ?: emptyList()
                        val firstRegion = regions.firstOrNull() ?: ""
                        val versionList = c16Devices[firstDevice]?.get(firstRegion) ?: emptyList()

                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            selectedCategory = "C16直链",
                            results = emptyList(),
                            isC16Mode = true,
                            c16Devices = c16Devices,
                            c16DeviceNames = deviceNames,
                            c16SelectedDevice = firstDevice,
                            c16Regions = regions,
                            c16SelectedRegion = firstRegion,
                            c16Versions = versionList,
                            c16SelectedVersion = versionList.firstOrNull() ?: "",
                            c16SelectedIndex = if (versionList.isNotEmpty()) 0 else -1,
                            c16Unavailable = false
                        )
                    }
                } else {
                    // This reset runs first, and the branches below read uiState.value again
                    // afterwards. That order is why isC16Mode stays false and c16Links stays empty
                    // after they write.
                    if (viewModel.uiState.value.isC16Mode) {
                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            devices = listOf("全部机型"),
                            selectedCategory = "全部分类",
                            selectedDevice = "全部机型",
                            isC16Mode = false,
                            c16Links = emptyList()
                        )
                    }

                    // The all-categories entry collapses every list to its single all-entry and
                    // disables the series and device pickers, so a real category must be picked
                    // before narrowing further.
                    if (selection == "全部分类") {
                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            seriesList = listOf("全部型号"),
                            devices = listOf("全部机型"),
                            osVersions = listOf("全部版本"),
                            selectedCategory = selection,
                            selectedSeries = "全部型号",
                            selectedDevice = "全部机型",
                            selectedOsVersion = "全部版本",
                            seriesEnabled = false,
                            deviceEnabled = false,
                            results = emptyList(),
                            statusMessage = "已加载 ${repository.roms.size} 条ROM | 请先选择分类"
                        )
                    } else {
                        // Empty series names are dropped, the rest are sorted, and the all-series
                        // entry is appended last. An unknown category yields only that entry.
                        // Example: {"B","","A"} becomes ["A","B","全部型号"].
                        val seriesList = (repository.seriesByCategory[selection] ?: emptySet())
                            .filter { it.isNotEmpty() }
                            .sorted() + listOf("全部型号")
                        // OS versions are sorted here as plain strings, unlike the device branch,
                        // which orders them by repository.versionRank.
                        val osVersions = (repository.osVersionsByCategory[selection]?.sorted() ?: emptyList()) +
                            listOf("全部版本")

                        // Series is enabled but device is not, so a series must be chosen before
                        // the device list is filled.
                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            seriesList = seriesList,
                            devices = listOf("全部机型"),
                            osVersions = osVersions,
                            selectedCategory = selection,
                            selectedSeries = "全部型号",
                            selectedDevice = "全部机型",
                            selectedOsVersion = "全部版本",
                            seriesEnabled = true,
                            deviceEnabled = false,
                            results = emptyList(),
                            statusMessage = "已选择: $selection | 请选择型号系列"
                        )
                    }
                }
            }
            4 -> {
                val viewModel = receiver as RomSearchViewModel
                val current = viewModel.uiState.value
                // The all-series entry keeps the device picker disabled and resets its list,
                // rather than listing every device in the category.
                if (selection == "全部型号") {
                    viewModel.uiState.value = current.copy(
                        devices = listOf("全部机型"),
                        selectedSeries = selection,
                        selectedDevice = "全部机型",
                        deviceEnabled = false,
                        results = emptyList(),
                        statusMessage = "已选择: ${current.selectedCategory} | 请选择型号系列"
                    )
                } else {
                    // A set collapses the same device name shared by several ROMs before sorting.
                    val filteredDevices = mutableSetOf<String>()
                    val category = current.selectedCategory
                    for (rom in viewModel.repository.roms) {
                        // A ROM fits the category by exact category, by the all-categories entry,
                        // or by matchesBrand on its device. It fits the series by exact series or
                        // by matchesModel, so devices whose series field differs can still be
                        // listed.
                        val categoryMatch = category == "全部分类" ||
                            rom.category == category ||
                            viewModel.repository.matchesBrand(rom.device, category)
                        val seriesMatch = rom.series == selection ||
                            viewModel.repository.matchesModel(rom.device, selection)

                        if (categoryMatch && seriesMatch) {
                            filteredDevices.add(rom.device)
                        }
                    }
                    // The all-devices entry is appended after the sorted names and is selected by
                    // default, so results stay cleared until a device is picked.
                    viewModel.uiState.value = current.copy(
                        devices = filteredDevices.sorted() + listOf("全部机型"),
                        selectedSeries = selection,
                        selectedDevice = "全部机型",
                        deviceEnabled = true,
                        results = emptyList(),
                        statusMessage = "已选择: ${current.selectedCategory} > $selection | 请选择具体机型或输入关键词搜索"
                    )
                }
            }
            5 -> {
                val viewModel = receiver as RomSearchViewModel
                // In C16 mode the same device picker drives C16 selection, so the value is routed
                // to onC16DeviceChanged and no search is started here.
                if (viewModel.uiState.value.isC16Mode) {
                    viewModel.onC16DeviceChanged(selection)
                } else {
                    val current = viewModel.uiState.value
                    val repository = viewModel.repository
                    val versions = mutableSetOf<String>()
                    val category = current.selectedCategory
                    for (rom in repository.roms) {
                        val categoryMatch = category == "全部分类" ||
                            rom.category == category ||
                            repository.matchesBrand(rom.device, category)
                        val seriesMatch = current.selectedSeries == "全部型号" ||
                            rom.series == current.selectedSeries ||
                            repository.matchesModel(rom.device, current.selectedSeries)
                        // A ROM adds its version only if it passes the current category and series
                        // filters and the picked device, and has a non-empty osVersion. The
                        // all-devices entry accepts every device.
                        val deviceMatch = selection == "全部机型" || rom.device == selection

                        if (categoryMatch && seriesMatch && deviceMatch && rom.osVersion.isNotEmpty()) {
                            versions.add(rom.osVersion)
                        }
                    }
                    viewModel.uiState.value = current.copy(
                        osVersions = versions.sortedWith(compareBy { repository.versionRank(it) }) +
                            listOf("全部版本"),
                        selectedDevice = selection,
                        selectedOsVersion = "全部版本"
                    )
                    // The call comes after the state write, so the new device and the reset
                    // selectedOsVersion are already in uiState when search is called.
                    viewModel.search()
                }
            }
            6 -> {
                val viewModel = receiver as RomSearchViewModel
                // An OS version change only narrows results without reshaping other lists, so it
                // searches immediately.
                viewModel.uiState.value = viewModel.uiState.value.copy(selectedOsVersion = selection)
                viewModel.search()
            }
            7 -> {
                val viewModel = receiver as RomSearchViewModel
                // A flash type change is handled like the OS version: it updates one field and
                // then searches.
                viewModel.uiState.value = viewModel.uiState.value.copy(selectedFlashType = selection)
                viewModel.search()
            }
            else -> {
                val viewModel = receiver as RomSearchViewModel
                // Any cmd above 7, or a negative one, lands here. Keyword edits only update state
                // and do not search, so the results change on a later search call.
                viewModel.uiState.value = viewModel.uiState.value.copy(keyword = selection)
            }
        }
    }
}
