/*
 * Parses the cached device file with Gson into nested LinkedHashMaps, so devices and regions keep
 * the file's order.
 */
package unnamed

/**
 * The C16 device list (device key → region → file names), synced like the index files under the
 * name "c16" and cached as c16_devices.json. Throws when there is neither a download nor a cache.
 */
fun fetchDeviceList(repository: RomListFetcher): Map<String, Map<String, List<String>>> {
    // The return value is ignored; parsing always reads the cached file afterwards.
    repository.downloadCached("c16", "c16_devices.json", {}, false)
    val root = repository.readJsonObject("c16_devices.json")
    val result = LinkedHashMap<String, Map<String, List<String>>>()
    for ((device, regions) in root.entrySet()) {
        val byRegion = LinkedHashMap<String, List<String>>()
        for ((region, files) in regions.asJsonObject.entrySet()) {
            // Each region's value must be a JSON array of strings; any other shape throws from
            // asJsonArray or asString.
            byRegion[region] = files.asJsonArray.map { it.asString }
        }
        result[device] = byRegion
    }
    return result
}
