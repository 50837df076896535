/*
 * Builds the searchable ROM list once per RomListFetcher and keeps it on that object. The first
 * call downloads every index file and runs each source parser in turn, each inside its own try
 * block. It then merges the device-list source and drops its entries whose versions already appear
 * elsewhere. It normalises category, series and OS version on each item, then fills per-category
 * sets of devices, series and versions. Later calls return the cached list, and reporter receives
 * progress text throughout.
 */
package unnamed

import com.lansarex.romtool.data.model.RomItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RomIndexLoader(
    private val repository: RomListFetcher,
    private val reporter: (String) -> Unit
) {
    suspend fun load(): ArrayList<RomItem> {
        // loaded is set only after roms and all three category maps are written, so true means
        // they come from the same pass.
        if (repository.loaded) return repository.roms
        reporter("正在从服务器同步ROM索引数据...")
        for ((name, fileName) in repository.indexFileNames) {
            reporter("正在同步 ${name}...")
            // isRetry = false: a 401 may refresh the token and retry once, and a 304 or a failure
            // keeps the cached copy.
            repository.downloadCached(name, fileName, reporter, isRetry = false)
        }

        // Items are appended in the order the sources run below, and the index keeps that order.
        val allRoms = ArrayList<RomItem>()
        // One mutable set is handed to each parser below in turn; its keys carry the source, so it
        // only drops repeats within a source.
        val seen = LinkedHashSet<String>()

        // Xiaomi
        reporter("正在解析小米ROM索引...")
        // addAll runs only after a parser returns, so a source that throws adds nothing rather
        // than a partial list, and the remaining sources still run.
        try {
            // This reader is not given the shared seen set, so its entries are never checked
            // against it.
            val xiaomiRoms = repository.readXiaomiIndex()
            allRoms.addAll(xiaomiRoms)
            reporter("小米ROM: ${xiaomiRoms.size} 条")
        } catch (e: Exception) { reporter("小米数据加载失败: ${e.message}") }

        // OnePlus
        reporter("正在解析一加ROM索引...")
        try {
            val oneplusRoms = repository.parseOnePlusRoms(seen)
            allRoms.addAll(oneplusRoms)
            reporter("一加ROM(大侠阿木): ${oneplusRoms.size} 条")
        } catch (e: Exception) { reporter("一加数据加载失败: ${e.message}") }

        // OPPO (citech)
        reporter("正在解析OPPO ROM索引...")
        try {
            val oppoRoms = repository.parseOppoIndex(seen)
            allRoms.addAll(oppoRoms)
            reporter("OPPO/一加ROM(citech): ${oppoRoms.size} 条")
        } catch (e: Exception) { reporter("OPPO数据加载失败: ${e.message}") }

        // OPPO/Realme
        reporter("正在解析大侠阿木OPPO/Realme ROM索引...")
        try {
            val daxiaamuRoms = repository.parseDaxiaamuRoms(seen)
            allRoms.addAll(daxiaamuRoms)
            reporter("OPPO/Realme ROM(大侠阿木): ${daxiaamuRoms.size} 条")
        } catch (e: Exception) { reporter("大侠阿木数据加载失败: ${e.message}") }

        // Meizu (Flyme)
        reporter("正在解析魅族ROM索引...")
        try {
            val meizuRoms = repository.parseFlymeRoms(seen)
            allRoms.addAll(meizuRoms)
            reporter("魅族ROM(Flyme): ${meizuRoms.size} 条")
        } catch (e: Exception) { reporter("魅族数据加载失败: ${e.message}") }

        // OnePlus flash packages
        reporter("正在解析一加线刷包索引...")
        try {
            val oplusRoms = repository.parseOplusLinks(seen)
            allRoms.addAll(oplusRoms)
            reporter("一加线刷包: ${oplusRoms.size} 条")
        } catch (e: Exception) { reporter("一加线刷包数据加载失败: ${e.message}") }

        // C16 devices, deduplicated against versions already provided by other sources
        reporter("正在加载C16设备列表...")
        try {
            // fetchDeviceList runs on the IO dispatcher. Its result is stored on repository before
            // buildItems runs, so c16Devices stays set even if a later step throws.
            val result = withContext(Dispatchers.IO) { fetchDeviceList(repository) }
            repository.c16Devices = result
            val c16Roms = repository.buildItems(result)
            allRoms.addAll(c16Roms)

            // Only non-C16 items that have a download URL count here. A link-less entry elsewhere
            // with version "V14.0.3" leaves a C16 item with that version in place, while one with
            // a URL removes it.
            val otherVersions = allRoms
                .filter { it.source != "C16" && it.downloadUrl.isNotEmpty() }
                .map { it.version }
                .toHashSet()
            val sizeBefore = allRoms.size
            allRoms.removeAll { it.source == "C16" && it.version in otherVersions }
            // Only C16 items are removed, so the size difference is exactly the number of C16
            // entries dropped.
            reporter("C16设备: ${c16Roms.size} 条, 去重 ${sizeBefore - allRoms.size} 条")
        } catch (e: Exception) { reporter("C16设备加载失败: ${e.message}") }

        // Build index
        reporter("正在构建索引... (${allRoms.size} 条)")
        val indexed = ArrayList<RomItem>(allRoms.size)
        for (rom in allRoms) {
            val deviceNorm = rom.device
            val brand = rom.brand
            val cat = rom.category
            // Arms are tried in order and the first match wins, so a brand of "OPPO" beats a
            // device name starting with "Redmi". Anything unmatched, including empty fields, falls
            // into the last label.
            val catBrand = when {
                brand == "一加" || cat == "一加 OnePlus" -> "一加 OnePlus"
                brand == "OPPO" || cat == "OPPO" -> "OPPO"
                brand == "Realme" || cat == "Realme" -> "Realme"
                brand == "魅族" || cat.startsWith("魅族") || cat.startsWith("魅蓝") ||
                    deviceNorm.contains("魅族") || deviceNorm.contains("魅蓝") -> "魅族"
                deviceNorm.startsWith("红米") || deviceNorm.startsWith("Redmi") ||
                    cat == "红米 Redmi" -> "红米"
                deviceNorm.startsWith("POCO") || cat == "POCO" -> "POCO"
                else -> "小米 Xiaomi"
            }
            val seriesNorm = repository.categorizeDevice(deviceNorm, brand)
            // An existing osVersion is kept as is. Otherwise a label is derived from version first
            // and then from the download URL, and it is always non-empty and interned.
            val osVer = when {
                rom.osVersion.isNotEmpty() -> rom.osVersion
                else -> {
                    val dlUrl = rom.downloadUrl
                    val version = rom.version
                    val osMatch = Regex("^OS(\\d+)").find(version)
                    repository.intern(when {
                        // An item with neither a URL nor a version cannot be classified, so it
                        // gets the generic label at once.
                        dlUrl.isEmpty() && version.isEmpty() -> "其他版本"
                        osMatch != null -> "OS${osMatch.groupValues[1]}"
                        else -> {
                            val miuiV = Regex("^V(\\d+)\\.").find(version)
                            if (miuiV != null) "MIUI${miuiV.groupValues[1]}"
                            else {
                                // Only the first 200 characters are searched. For "abc_13.1", 13
                                // lies in 12..16 and gives the numbered label, while "abc_11.2"
                                // gets the shared catch-all label.
                                val checkVer = if (version.length > 200) version.substring(0, 200) else version
                                val underMatch = Regex("_(\\d+)\\.").find(checkVer)
                                if (underMatch != null) {
                                    // toIntOrNull yields null for a digit run too long for Int,
                                    // and 0 then lands in the catch-all label.
                                    val ver = underMatch.groupValues[1].toIntOrNull() ?: 0
                                    if (ver in 12..16) "ColorOS${ver}" else "其他ColorOS版本"
                                } else {
                                    // Reached only when there is no underscore match. "15.0.1"
                                    // gives 15 and the numbered label, while "11.2" falls outside
                                    // 12..16.
                                    val leadingNumberMatch = Regex("^(\\d+)\\.").find(version)
                                    if (leadingNumberMatch != null) {
                                        val ver = leadingNumberMatch.groupValues[1].toIntOrNull() ?: 0
                                        if (ver in 12..16) "ColorOS${ver}" else "其他ColorOS版本"
                                    } else if (version.contains("ColorOS") || version.lowercase().contains("coloros")) {
                                        "其他ColorOS版本"
                                    } else if (dlUrl.isNotEmpty() && dlUrl.lowercase().contains("allawn")) {
                                        "其他ColorOS版本"
                                    } else {
                                        // URLs carrying the "__link__:" marker are not paths, so
                                        // they are not searched for version folders.
                                        if (dlUrl.isNotEmpty() && !dlUrl.startsWith("__link__:")) {
                                            val urlChecked = if (dlUrl.length > 200) dlUrl.substring(0, 200) else dlUrl
                                            // The contains test skips the regex when "/OS" is
                                            // absent. For ".../OS1.0.3/x.zip" the match yields
                                            // "OS1".
                                            val osInDir = if (urlChecked.contains("/OS")) Regex("/OS(\\d+)\\.").find(urlChecked) else null
                                            when {
                                                osInDir != null -> "OS${osInDir.groupValues[1]}"
                                                urlChecked.contains("/V") -> {
                                                    val vInDir = Regex("/V(\\d+)\\.").find(urlChecked)
                                                    if (vInDir != null) "MIUI${vInDir.groupValues[1]}" else "其他版本"
                                                }
                                                else -> "其他版本"
                                            }
                                        } else "其他版本"
                                    }
                                }
                            }
                        }
                    })
                }
            }
            // copy keeps every other field. Only category, series and osVersion are replaced, with
            // the first two interned.
            indexed.add(rom.copy(
                category = repository.intern(catBrand),
                series = repository.intern(seriesNorm),
                osVersion = osVer
            ))
        }
        // Build category indices
        reporter("正在构建分类索引...")
        // LinkedHashSet keeps first-seen order and ignores repeats, so each category lists every
        // value once in source order.
        val catDevices = mutableMapOf<String, LinkedHashSet<String>>()
        val catSeries = mutableMapOf<String, LinkedHashSet<String>>()
        val catVersions = mutableMapOf<String, LinkedHashSet<String>>()

        for (item in indexed) {
            val cat = item.category
            val dev = item.device
            val ser = item.series
            val ver = item.osVersion
            catDevices.getOrPut(cat) { LinkedHashSet() }.add(dev)
            catSeries.getOrPut(cat) { LinkedHashSet() }.add(ser)
            if (ver.isNotEmpty()) {
                catVersions.getOrPut(cat) { LinkedHashSet() }.add(ver)
            }
            // A combined name such as "Redmi K60 / POCO F5" is also listed in full under each
            // brand its parts start with. Each part's own series is added there too, and parts
            // without a known prefix add nothing.
            if (dev.contains(" / ")) {
                for (part in dev.split(" / ")) {
                    val partNorm = part.trim()
                    val partBrand = when {
                        partNorm.startsWith("红米") || partNorm.startsWith("Redmi") -> "红米"
                        partNorm.startsWith("POCO") -> "POCO"
                        partNorm.contains("平板") || partNorm.contains("Pad") ||
                            partNorm.startsWith("小米") || partNorm.startsWith("Mi ") ||
                            partNorm.startsWith("Xiaomi") -> "小米 Xiaomi"
                        else -> null
                    }
                    if (partBrand != null) {
                        // An empty brand is passed because the part's brand was already judged
                        // from its prefix above.
                        val partSeries = repository.categorizeDevice(partNorm, "")
                        catDevices.getOrPut(partBrand) { LinkedHashSet() }.add(dev)
                        catSeries.getOrPut(partBrand) { LinkedHashSet() }.add(partSeries)
                        if (ver.isNotEmpty()) {
                            catVersions.getOrPut(partBrand) { LinkedHashSet() }.add(ver)
                        }
                    }
                }
            }
        }

        // These are written before loaded, so the fast path at the top never sees a list without
        // its category maps.
        repository.devicesByCategory = catDevices
        repository.seriesByCategory = catSeries
        repository.osVersionsByCategory = catVersions
        repository.roms = indexed
        repository.loaded = true
        reporter("数据加载完成，共 ${repository.roms.size} 条")
        // This is the indexed list just built, with its normalised fields, not the raw merged
        // list.
        return repository.roms
    }
}
