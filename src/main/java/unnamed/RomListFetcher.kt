/*
 * Reads firmware index files cached under the app's files directory and turns them into RomItem
 * records, with one parser per file format: a streamed JSON index, several JSON object or array
 * files and a line-based text file, plus buildItems for an in-memory map. The URL parsers share a
 * caller-supplied seen set for deduplication, and many builders pass labels through intern so that
 * equal strings share one instance. normalizeModelName and extractModelCode clean device names and
 * codes, while categorizeDevice, versionRank, matchesBrand and matchesModel produce the series,
 * sort and filter labels used to group them. downloadCached refreshes a file from the server using
 * an auth token and ETag revalidation, and falls back to the cached copy when it can. The file
 * parsers read only what is already on disk, so a missing file makes them throw or return an empty
 * list.
 */
package unnamed

import android.content.Context
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.lansarex.romtool.data.model.RomItem
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Turns the downloaded index files into RomItem lists. Each URL parser takes a shared `seen` set
 * of "source:url" keys, so a URL is added once per source, while the same URL under two sources is
 * kept twice.
 */
class RomListFetcher(val context: Context) {

    /**
     * Maps each source key to the file name kept in cacheDir. The parsers open their files by
     * literal names rather than through this map, so renaming an entry here does not change what
     * they read.
     */
    val indexFileNames: Map<String, String> = mapOf(
        "xiaomi" to "xiaomi_rom_index.json",
        "oneplus" to "oneplus_all_roms.json",
        "oppo" to "oppo_rom_index.json",
        "daxiaamu" to "daxiaamu_oppo_realme_roms.json",
        "flyme" to "flyme_roms.json",
        "oplus" to "oplus_rom_links_final.txt"
    )
    /**
     * Created lazily on first access. mkdirs creates the folder if it is absent and does nothing
     * otherwise, so openDataFile and downloadCached can build paths inside it directly.
     */
    val cacheDir: File by lazy { File(context.filesDir, "rom_index").apply { mkdirs() } }

    /**
     * Backs intern. The 512 is only an initial capacity. Entries are never removed, so every
     * distinct interned string stays reachable for as long as this fetcher lives.
     */
    private val stringPool = HashMap<String, String>(512)
    /**
     * Returns the first instance stored for an equal string. Equal labels read from different
     * records therefore end up as the same object, for example every "CN" region passed through
     * here.
     */
    fun intern(s: String) = stringPool.getOrPut(s) { s }

    // Stores the last ETag seen for each index, keyed by index name
    private val etagFile: File by lazy { File(cacheDir, "etags.json") }

    /**
     * The read timeout applies to each wait for data rather than to the whole transfer, so a slow
     * but steady index download that takes several minutes can still finish.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Nothing in this class assigns these fields after construction. loadAllData passes this
     * instance to RomIndexLoader, so any filling has to happen from outside.
     */
    var roms = ArrayList<RomItem>()

    var loaded = false

    var seriesByCategory = emptyMap<String, Set<String>>()

    var osVersionsByCategory = emptyMap<String, Set<String>>()

    var devicesByCategory = emptyMap<String, Set<String>>()

    /**
     * Has the same shape as the parameter of buildItems: a device key mapped to region codes, each
     * holding a list of package file names.
     */
    var c16Devices = emptyMap<String, Map<String, List<String>>>()

    /**
     * Keys are code fragments that buildItems tests with contains against upper-cased keys. A hit
     * forces the first brand label, replaces the display name with the mapped value and picks the
     * Pad series.
     */
    val PAD_MODEL_NAMES = mapOf(
        "OPD2404" to "Pad Pro",
        "OPD2413" to "Pad2 Pro"
    )

    /**
     * Returns null instead of throwing when the file was never downloaded. The caller owns the
     * returned stream and must close it.
     */
    fun openDataFile(filename: String): FileInputStream? {
        val cacheFile = File(cacheDir, filename)
        return if (cacheFile.exists()) FileInputStream(cacheFile) else null
    }

    /**
     * Encodes the input as UTF-8, digests it with the algorithm named by the decoded constant, and
     * prints each byte as two lowercase hex digits. Formatter treats a negative byte as unsigned,
     * so -1 becomes "ff" and 10 becomes "0a".
     */
    fun sha256(input: String): String {
        val algorithm = String(Base64.decode("U0hBLTI1Ng==", Base64.NO_WRAP), Charsets.UTF_8)
        val bytes = MessageDigest.getInstance(algorithm).digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Matches a code inside ASCII or full-width brackets, made of 2 to 4 capitals followed by 2 to
     * 4 digits, so "(PJE110)" yields "PJE110".
     */
    private val EXTRACTED_MODEL_CODE_PAREN = Regex("[\\(（]([A-Z]{2,4}\\d{2,4})[\\)）]")
    /**
     * Needs exactly four digits followed by an underscore or whitespace, with "domestic"
     * optionally in between. "CPH2451_11" yields "CPH2451", and "ABC1234domestic_x" yields
     * "ABC1234".
     */
    private val EXTRACTED_MODEL_CODE = Regex("\\b([A-Z]{2,4}\\d{4})(?:domestic)?[_\\s]")
    /**
     * Covers three letters plus three digits followed by a separator, such as "PJE110_", where the
     * four-digit pattern fails.
     */
    private val EXTRACTED_MODEL_CODE_3 = Regex("\\b([A-Z]{3}\\d{3})[_\\s]")
    /**
     * Uses fixed prefixes with word boundaries on both sides, so a code at the very end of the
     * string, with no trailing separator, is still found.
     */
    private val EXTRACTED_MODEL_CODE_4 = Regex("\\b(RMX\\d{4}|CPH\\d{4}|OPD\\d{4}|RMP\\d{4}|NE\\d{4}|LE\\d{4}|IN\\d{4}|KB\\d{4}|DN\\d{4}|MT\\d{4}|AC\\d{4}|GM\\d{4}|HD\\d{4}|BE\\d{4}|PG\\d{4})\\b")

    // A code in brackets in the device name wins over one found in the version string
    fun extractModelCode(version: String, device: String): String {
        // Checks stop at the first hit: the bracketed code in the device comes first, then the
        // three version patterns in order, and "" is returned when nothing matches or both inputs
        // are empty. For version "PJE110_A.20", the four-digit pattern fails on the three digits
        // and the next pattern returns "PJE110".
        if (device.isNotEmpty()) {
            EXTRACTED_MODEL_CODE_PAREN.find(device)?.let { return it.groupValues[1] }
        }
        if (version.isNotEmpty()) {
            EXTRACTED_MODEL_CODE.find(version)?.let { return it.groupValues[1] }
            EXTRACTED_MODEL_CODE_3.find(version)?.let { return it.groupValues[1] }
            EXTRACTED_MODEL_CODE_4.find(version)?.let { return it.groupValues[1] }
        }
        return ""
    }

    private val BRACKETED_MODEL_CODE = Regex("\\s*[\\(（]\\s*[A-Z]{2,6}\\d{2,4}\\s*[\\)）]\\s*")
    private val PHONE_WORD_PREFIX = Regex("^手机[_\\s]*")
    private val REALME_PREFIX = Regex("^Realme[\\s_]*", RegexOption.IGNORE_CASE)
    private val REALME_PREFIX_LOWER = Regex("^realme[\\s_]*", RegexOption.IGNORE_CASE)
    private val ZHENWO_LEADING_CHAR = Regex("^真我([A-Za-z0-9])")
    private val NETWORK_OR_REGION_SUFFIX = Regex("\\s*(5G|4G|CH|CN)$", RegexOption.IGNORE_CASE)
    private val DIGIT_TIER_WORD = Regex("(\\d)(Pro|Plus|Ultra|Max)\\b")
    private val LETTER_TIER_WORD = Regex("([A-Za-z])(Pro|Plus|Ultra|Max)\\b")
    private val ACE_WORD = Regex("\\bACE\\b", RegexOption.IGNORE_CASE)
    private val ACE_NUMBER = Regex("Ace(\\d)")
    private val PRO_WORD = Regex("\\bPRO\\b", RegexOption.IGNORE_CASE)

    /**
     * Cleans a display name through a fixed sequence of regex steps whose order matters: bracketed
     * codes and prefixes go first, then a trailing network or region word, then tier words are
     * split off. For example, "手机_Z5Pro (ABC1234) 5G" loses the bracketed code, then the leading
     * "手机_", then " 5G", and finally "5Pro" is split into "5 Pro", giving "Z5 Pro". Empty input is
     * returned as is.
     */
    fun normalizeModelName(name: String): String {
        var n = name
        if (n.isEmpty()) return n
        // The bracketed code and the spaces around it collapse to a single space, which the
        // whitespace join near the end tidies up.
        n = BRACKETED_MODEL_CODE.replace(n, " ")
        n = PHONE_WORD_PREFIX.replace(n, "")
        n = n.trimStart('_')
        n = REALME_PREFIX.replace(n, "真我")
        n = REALME_PREFIX_LOWER.replace(n, "真我")
        // Upper-cases the first letter or digit right after the CJK prefix, so names written with
        // the English prefix and a lowercase model letter come out the same as those already using
        // capitals.
        n = ZHENWO_LEADING_CHAR.replace(n) { m -> "真我${m.groupValues[1].uppercase()}" }
        // Only one trailing word is removed per call, and the match ignores case.
        n = NETWORK_OR_REGION_SUFFIX.replace(n, "")
        // Inserts a space between a digit and a following tier word that ends at a word boundary,
        // so "10Pro" becomes "10 Pro". "10Promax" is left alone because no boundary follows "Pro".
        n = DIGIT_TIER_WORD.replace(n) { m -> "${m.groupValues[1]} ${m.groupValues[2].replaceFirstChar { it.uppercase() }}" }
        // Does the same split after a letter, so "NotePlus" becomes "Note Plus".
        n = LETTER_TIER_WORD.replace(n) { m -> "${m.groupValues[1]} ${m.groupValues[2].replaceFirstChar { it.uppercase() }}" }
        n = n.replace("平板", "Pad")
        // Standalone upper-case words are made title case first because the next pattern is
        // case-sensitive. "ACE 3" becomes "Ace 3", and "Ace3" becomes "Ace 3" on the next line.
        n = ACE_WORD.replace(n, "Ace")
        n = ACE_NUMBER.replace(n) { m -> "Ace ${m.groupValues[1]}" }
        n = PRO_WORD.replace(n, "Pro")
        n = n.replace("手表", "Watch")
        // Collapses every whitespace run into a single space before underscores are turned into
        // spaces and the ends are trimmed.
        n = n.split(Regex("\\s+")).joinToString(" ")
        return n.replace("_", " ").trim()
    }

    // Entries carry the file name in the version field and have no direct download URL
    fun buildItems(data: Map<String, Map<String, List<String>>>): ArrayList<RomItem> {
        val items = ArrayList<RomItem>()
        for ((rawKey, regions) in data) {
            // Only the "CN" list is used. A key without one contributes nothing, and lists for
            // other regions are ignored.
            val cnUrls = regions["CN"] ?: continue
            val upperKey = rawKey.uppercase()
            // The brand comes from the first rule that matches, so a key holding a PAD_MODEL_NAMES
            // code takes the first label even if it also contains other brand words.
            val brand = when {
                PAD_MODEL_NAMES.keys.any { upperKey.contains(it) } -> "\u4E00\u52A0 OnePlus"
                upperKey.startsWith("OP ") || upperKey.contains("ONEPLUS") ||
                    "\u4E00\u52A0" in rawKey -> "\u4E00\u52A0 OnePlus"
                upperKey.startsWith("RMX") || upperKey.contains("REALME") ||
                    "\u771F\u6211" in rawKey -> "Realme"
                else -> "OPPO"
            }
            // Keys beginning with "OP " lose that prefix and are rebuilt word by word. "RACING"
            // and "ULTRA" are swapped for CJK labels, all-digit and CJK words stay as they are,
            // words of digits followed by letters are upper-cased, and the rest get title case.
            // For example, "OP ace 3" becomes "Ace 3" and "OP 12r" becomes "12R".
            var deviceName = rawKey.trim()
            val rawUpper = deviceName.uppercase()
            if (rawUpper.startsWith("OP ")) {
                val base = deviceName.drop(3).trim()
                val normalized = base.uppercase()
                    .replace("RACING", "\u7ADE\u901F\u7248")
                    .replace("ULTRA", "\u81F3\u5C0A\u7248")
                val parts = normalized.split(" ")
                val capitalized = parts.map { p ->
                    if (p.all { it.isDigit() }) return@map p
                    // 0x4E00..0x9FFF is the CJK Unified Ideographs block, so any word containing
                    // such a character keeps its form.
                    if (p.any { it.code in 0x4E00..0x9FFF }) return@map p
                    val isDigitsThenLetters = p.matches(Regex("^\\d+[a-zA-Z]+$"))
                    if (isDigitsThenLetters) return@map p.uppercase()
                    val lower = p.lowercase()
                    if (lower.isNotEmpty()) "${lower[0].uppercase()}${lower.substring(1)}" else lower
                }
                deviceName = capitalized.joinToString(" ")
            }
            // This runs after the prefix handling, so a pad code anywhere in the key replaces the
            // whole rebuilt name.
            for ((key, name) in PAD_MODEL_NAMES) {
                if (rawUpper.contains(key)) {
                    deviceName = name; break
                }
            }
            deviceName = intern(deviceName)
            // Each brand's rules are tried in order, so earlier words win. Under the first label,
            // a key with both "ACE" and "PAD" lands in the Ace series, and a watch or turbo key
            // always lands in the catch-all label.
            val series = when (brand) {
                "\u4E00\u52A0 OnePlus" -> when {
                    upperKey.contains("WATCH") || "\u624B\u8868" in rawKey || upperKey.contains("TURBO") -> "\u5176\u4ED6\u7CFB\u5217"
                    PAD_MODEL_NAMES.keys.any { upperKey.contains(it) } -> "Pad\u7CFB\u5217"
                    upperKey.contains("ACE") -> "Ace\u7CFB\u5217"
                    upperKey.contains("PAD") -> "Pad\u7CFB\u5217"
                    upperKey.contains("NORD") -> "Nord\u7CFB\u5217"
                    Regex("^OP\\s+\\d+").containsMatchIn(upperKey) -> "\u6570\u5B57\u7CFB\u5217"
                    else -> "\u5176\u4ED6\u7CFB\u5217"
                }
                "OPPO" -> when {
                    upperKey.contains("FIND") -> "Find\u7CFB\u5217"
                    upperKey.contains("RENO") -> "Reno\u7CFB\u5217"
                    // Either form is enough: a leading brand word followed by A and a digit, or A
                    // and a digit at the start of any word, as in "X A5".
                    Regex("^OPPO\\s*A\\d").containsMatchIn(upperKey) || Regex("\\bA\\d").containsMatchIn(upperKey) -> "A\u7CFB\u5217"
                    Regex("^OPPO\\s*K\\d").containsMatchIn(upperKey) || Regex("\\bK\\d").containsMatchIn(upperKey) -> "K\u7CFB\u5217"
                    else -> "\u5176\u4ED6\u7CFB\u5217"
                }
                "Realme" -> when {
                    upperKey.contains("GT") -> "GT\u7CFB\u5217"
                    Regex("^(?:RMX|REALME)\\s*\\d+").containsMatchIn(upperKey) -> "\u6570\u5B57\u7CFB\u5217"
                    upperKey.contains("NOTE") -> "Note\u7CFB\u5217"
                    Regex("\\bC\\d").containsMatchIn(upperKey) -> "C\u7CFB\u5217"
                    else -> "\u5176\u4ED6\u7CFB\u5217"
                }
                else -> "\u5176\u4ED6\u7CFB\u5217"
            }
            // Produces one item per file name. The name is stored as the version, and downloadUrl
            // and romSize stay empty.
            for (url in cnUrls) {
                // The first "_digits." group gives the OS version number, so "PHB110_14.0.zip"
                // gives the prefix plus "14". Without such a group only the bare prefix is stored,
                // and versionRank places that after every numbered version.
                val verMatch = Regex("_(\\d+)\\.").find(url)
                val version = if (verMatch != null) "ColorOS${verMatch.groupValues[1]}" else "ColorOS"
                val flashType = "\u5361\u5237\u5305"
                // Takes the leading 2 to 4 letters and 3 to 4 digits of the upper-cased name, so
                // "phb110_14.zip" gives "PHB110". A name that does not start that way gets "".
                val fileModel = Regex("^([A-Z]{2,4}\\d{3,4})").find(url.uppercase())?.groupValues?.get(1) ?: ""
                items.add(RomItem(
                    brand = brand,
                    category = intern(brand),
                    model = deviceName,
                    modelCode = intern(fileModel),
                    region = "CN",
                    version = intern(url),
                    androidVer = "",
                    series = intern(series),
                    osVersion = intern(version),
                    flashType = intern(flashType),
                    romSize = "",
                    downloadUrl = "",
                    source = intern("C16")
                ))
            }
        }
        return items
    }

    /**
     * Returns the default when the key is absent, JSON null, or holds a value Gson cannot read as
     * a string, since the catch swallows that exception. Numbers and booleans come back as their
     * text, so 1024 gives "1024".
     */
    fun getStringOr(obj: JsonObject, key: String, default: String): String {
        return try {
            val el = obj.get(key)
            if (el == null || el.isJsonNull) default else el.asString ?: default
        } catch (_: Exception) { default }
    }

    /**
     * Throws when the file is absent, with its name in the message. use closes the stream even
     * when parsing fails, and a top-level value that is not an object also throws.
     */
    fun readJsonObject(filename: String): JsonObject {
        val stream = openDataFile(filename) ?: throw Exception("$filename \u672A\u4E0B\u8F7D")
        val reader = java.io.InputStreamReader(stream, Charsets.UTF_8)
        return reader.use { JsonParser.parseReader(it).asJsonObject }
    }

    /**
     * Streams the file token by token instead of building a tree. Only the "items" array is read,
     * other top-level keys are skipped, and a missing file throws.
     */
    fun readXiaomiIndex(): ArrayList<RomItem> {
        // Pre-sized to avoid repeated growth on large files, and trimToSize at the end drops the
        // unused slack.
        val contentList = ArrayList<RomItem>(200000)
        val stream = openDataFile("xiaomi_rom_index.json")
            ?: throw Exception("\u5C0F\u7C73ROM\u7D22\u5F15\u672A\u4E0B\u8F7D")
        val reader = JsonReader(java.io.InputStreamReader(stream, Charsets.UTF_8))
        reader.use {
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "items") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // The item reader below consumes exactly one object, leaving the reader
                        // before the next element or the end of the array.
                        contentList.add(readXiaomiItem(reader))
                    }
                    reader.endArray()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
        contentList.trimToSize()
        return contentList
    }

    /**
     * Expects the reader to be at the start of an object. android and size may be JSON null and
     * then become "". The other listed fields go through nextString, which accepts strings and
     * numbers but throws on null. Unknown keys are skipped.
     */
    fun readXiaomiItem(reader: JsonReader): RomItem {
        reader.beginObject()
        var device = ""; var type = ""; var category = ""
        var region = ""; var version = ""; var osVer = ""
        var android = ""; var size = ""; var codename = ""
        var downloadUrl = ""
        var ft = ""
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "device" -> device = reader.nextString()
                "type" -> type = intern(reader.nextString())
                "category" -> category = intern(reader.nextString())
                "region" -> region = intern(reader.nextString())
                "version" -> version = reader.nextString()
                "_osVer" -> osVer = reader.nextString()
                "android" -> android = if (reader.peek() == com.google.gson.stream.JsonToken.NULL) { reader.nextNull(); "" } else reader.nextString()
                "size" -> size = if (reader.peek() == com.google.gson.stream.JsonToken.NULL) { reader.nextNull(); "" } else reader.nextString()
                "codename" -> codename = reader.nextString()
                "download_url" -> downloadUrl = reader.nextString()
                "_ft" -> ft = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // When "_ft" is missing or empty, the flash type is derived, and the type words "recovery"
        // and "fastboot" win over the URL extension. Type "Fastboot" with a ".zip" URL still gets
        // the fastboot label. A ".zip" URL alone gets the recovery label, ".tgz", ".tar.gz" or
        // ".tar" get the fastboot label, and anything else gets the third label.
        if (ft.isEmpty()) {
            val urlLower = downloadUrl.lowercase()
            val typeLower = type.lowercase()
            ft = when {
                typeLower.contains("recovery") -> "\u5361\u5237\u5305"
                typeLower.contains("fastboot") -> "\u7EBF\u5237\u5305"
                urlLower.endsWith(".zip") -> "\u5361\u5237\u5305"
                urlLower.endsWith(".tgz") || urlLower.endsWith(".tar.gz") || urlLower.endsWith(".tar") -> "\u7EBF\u5237\u5305"
                else -> "\u672A\u77E5"
            }
        }
        val flashType = intern(ft)
        // brand and source are fixed for this index, and osVersion is interned only when it is
        // present.
        return RomItem(
            brand = intern("\u5C0F\u7C73"),
            category = category,
            model = device,
            modelCode = codename,
            region = region,
            version = version,
            androidVer = android,
            osVersion = if (osVer.isNotEmpty()) intern(osVer) else "",
            flashType = flashType,
            romSize = size,
            downloadUrl = downloadUrl,
            source = intern("xiaomi")
        )
    }

    /**
     * Throws when the file is absent and returns an empty list when there is no "roms" array. Any
     * URL already recorded in seen under this source's prefix is skipped.
     */
    fun parseOnePlusRoms(seen: LinkedHashSet<String>): List<RomItem> {
        val j = readJsonObject("oneplus_all_roms.json")
        val arr = j.getAsJsonArray("roms") ?: return emptyList()
        val result = ArrayList<RomItem>()
        for (el in arr) {
            val obj = el.asJsonObject
            val url = getStringField(obj, "url")
            // An entry without a url gets the bare prefix as its key, so only the first such entry
            // is kept.
            val dedupKey = "oneplus:$url"
            if (dedupKey !in seen) {
                seen.add(dedupKey)
                // Brand words are removed from the device, and if nothing is left the brand word
                // alone becomes the model. The raw device is still passed to extractModelCode
                // below, so a bracketed code survives this stripping.
                val device = getStringField(obj, "device").replace("\u4E00\u52A0", "").replace("OnePlus", "").trim()
                var finalDevice = if (device.isEmpty()) "\u4E00\u52A0" else device
                val version = getStringField(obj, "version")
                // Appends an edition suffix when the version carries a marker word and either the
                // build code or a particular model name is present. The suffix is skipped when the
                // name already holds one of its words, so it is never added twice.
                if (version.contains("\u539F\u795E") && (version.contains("PJE110YS") || finalDevice.contains("Ace 3") || finalDevice.uppercase().contains("ACE 3")) && "\u539F\u795E" !in finalDevice && "\u523B\u6674" !in finalDevice) {
                    finalDevice += " \u539F\u795E\u523B\u6674\u5B9A\u5236\u673A"
                }
                // Normalising after the suffix is added keeps the suffix inside the cleaned name.
                finalDevice = normalizeModelName(finalDevice)
                // Any "-cn" in the lower-cased URL means CN, and everything else, including an
                // empty URL, means Global.
                val region = if (url.lowercase().contains("-cn")) "CN" else "Global"
                // Defaults to the same label the item reader gives recovery packages when
                // "flash_type" is missing or null.
                val ft = getStringOr(obj, "flash_type", "\u5361\u5237\u5305")
                result.add(
                    RomItem(
                        brand = "\u4E00\u52A0",
                        category = "\u4E00\u52A0 OnePlus",
                        model = finalDevice,
                        modelCode = extractModelCode(version, getStringField(obj, "device")),
                        region = region,
                        version = version,
                        flashType = ft,
                        downloadUrl = url,
                        source = "oneplus"
                    )
                )
            }
        }
        return result
    }

    /**
     * Returns the first matching series label. Passing brand "" (as matchesModel does) leaves only
     * the keyword tests, so a key must contain a brand word to reach a brand block. Turbo and
     * watch keys are settled first, whatever the brand.
     */
    fun categorizeDevice(rawKey: String, brand: String): String {
        val key = rawKey.lowercase()
        if (key.startsWith("turbo")) return "\u5176\u4ED6\u7CFB\u5217"
        if (key.contains("watch")) return "\u5176\u4ED6\u7CFB\u5217"

        // This block matches the brand label or either of two name words. It sorts by a Note word
        // first, then by a digit or "Lucky" after the first word, and a name with the second word
        // and no Note gets that word's digit series.
        if (brand == "\u9B45\u65CF" || ("\u9B45\u65CF" in rawKey || "\u9B45\u84DD" in rawKey)) {
            val isNote = key.contains("note") || "Note" in rawKey
            return when {
                "\u9B45\u65CF" in rawKey && isNote -> "\u9B45\u65CFNote"
                "\u9B45\u84DD" in rawKey && isNote -> "\u9B45\u84DDNote"
                "\u9B45\u65CF" in rawKey && (Regex("\u9B45\u65CF\\s*\\d").containsMatchIn(rawKey) || Regex("\u9B45\u65CF\\s+Lucky").containsMatchIn(rawKey)) -> "\u9B45\u65CF\u6570\u5B57"
                "\u9B45\u84DD" in rawKey -> "\u9B45\u84DD\u6570\u5B57"
                else -> "\u5176\u4ED6"
            }
        }
        // Without the brand label, keys starting with "oppo" skip this block even when they
        // contain "ace", so they reach the later blocks. Inside the block, a key with both "pad"
        // and "ace" goes to Ace because that test comes first, and a key starting with a digit,
        // such as "12r", gets the digit series.
        if (brand.contains("\u4E00\u52A0") || ((key.contains("ace") || key.contains("oneplus") || "\u4E00\u52A0" in rawKey) && !key.startsWith("oppo"))) {
            return when {
                "\u624B\u8868" in rawKey || key.contains("watch") -> "\u5176\u4ED6\u7CFB\u5217"
                key.contains("turbo") -> "\u5176\u4ED6\u7CFB\u5217"
                key.contains("ace") -> "Ace\u7CFB\u5217"
                key.contains("pad") || "\u5E73\u677F" in rawKey -> "Pad\u7CFB\u5217"
                key.isNotEmpty() && key[0].isDigit() -> "\u6570\u5B57\u7CFB\u5217"
                Regex("^(\\d+)\\s*[a-z]*\\s*(pro)?", RegexOption.IGNORE_CASE).find(key) != null -> "\u6570\u5B57\u7CFB\u5217"
                else -> "\u5176\u4ED6\u7CFB\u5217"
            }
        }
        // Brand words are stripped before the tests, which run in order, so a name with both "neo"
        // and "gt" lands in Neo. A letter series needs the letter followed by a digit, either at
        // the start or after a space or underscore: "c55" gives C, "c" alone falls through, and
        // "11 pro" gets the digit series.
        if (brand == "Realme" || (key.contains("realme") || "\u771F\u6211" in rawKey)) {
            val trimmed = key.replace("\u771F\u6211", "").replace("realme", "").trim().removePrefix("_").removePrefix(" ").trim()
            return when {
                trimmed.contains("neo") -> "Neo\u7CFB\u5217"
                trimmed.startsWith("gt") || trimmed.contains(" gt") -> "GT\u7CFB\u5217"
                trimmed.startsWith("v") && trimmed.getOrNull(1)?.isDigit() == true -> "V\u7CFB\u5217"
                Regex("[\\s_]v\\d").containsMatchIn(trimmed) -> "V\u7CFB\u5217"
                trimmed.startsWith("x") && trimmed.getOrNull(1)?.isDigit() == true -> "X\u7CFB\u5217"
                Regex("[\\s_]x\\d").containsMatchIn(trimmed) -> "X\u7CFB\u5217"
                trimmed.startsWith("q") && trimmed.getOrNull(1)?.isDigit() == true -> "Q\u7CFB\u5217"
                Regex("[\\s_]q\\d").containsMatchIn(trimmed) -> "Q\u7CFB\u5217"
                trimmed.contains("narzo") -> "Narzo\u7CFB\u5217"
                trimmed.startsWith("c") && trimmed.getOrNull(1)?.isDigit() == true -> "C\u7CFB\u5217"
                Regex("[\\s_]c\\d").containsMatchIn(trimmed) -> "C\u7CFB\u5217"
                trimmed.contains("pad") -> "Pad\u7CFB\u5217"
                trimmed.isNotEmpty() && trimmed[0].isDigit() -> "\u6570\u5B57\u7CFB\u5217"
                else -> "Realme\u5176\u4ED6"
            }
        }
        // The two name keywords are tested first. After that, "k" or "a" followed by a digit
        // counts only at the start or after a space or underscore, so " k10" gives K and " a58"
        // gives A.
        if (brand == "OPPO" || key.contains("oppo")) {
            return when {
                key.contains("find") -> "Find\u7CFB\u5217"
                key.contains("reno") -> "Reno\u7CFB\u5217"
                Regex("[_\\s]k\\d").containsMatchIn(key) || key.startsWith("k") && key.getOrNull(1)?.isDigit() == true -> "K\u7CFB\u5217"
                Regex("[_\\s]a\\d").containsMatchIn(key) || (key.startsWith("a") && key.getOrNull(1)?.isDigit() == true) -> "A\u7CFB\u5217"
                else -> "OPPO\u5176\u4ED6"
            }
        }
        // Keys reaching this point matched no brand block. "note 12" gives Note, "k60" gives K
        // through the k[2-9]0 pattern, and "k10" falls through to the digit series.
        if (key.contains("note")) return "Note"
        if (Regex("k[2-9]0").containsMatchIn(key)) return "K\u7CFB\u5217"
        if (key.contains("mix")) return "MIX"
        if (key.contains("civi")) return "Civi"
        if (key.contains("pad") || "\u5E73\u677F" in rawKey) return "Pad"
        if (rawKey.any { it.isDigit() }) return "\u6570\u5B57\u7CFB\u5217"
        return "\u5176\u4ED6"
    }

    /**
     * Throws when the file is absent. Devices without a "roms" array are skipped, and each URL is
     * deduplicated under this source's prefix.
     */
    fun parseOppoIndex(seen: LinkedHashSet<String>): List<RomItem> {
        val j = readJsonObject("oppo_rom_index.json")
        val devices = j.getAsJsonArray("devices") ?: return emptyList()
        val result = ArrayList<RomItem>()
        for (element in devices) {
            val dev = element.asJsonObject
            val device = getStringField(dev, "device")
            val brand = getStringOr(dev, "brand", "OPPO")
            val urls = dev.getAsJsonArray("roms") ?: continue
            for (urlElement in urls) {
                val rom = urlElement.asJsonObject
                val url = getStringField(rom, "url")
                val dedupKey = "oppo:$url"
                if (dedupKey !in seen) {
                    seen.add(dedupKey)
                    // The first branch also fires for the default brand from getStringOr above, so
                    // a record with no brand field always gets the first pair, even if its name
                    // holds another brand word.
                    val (cat, platform) = when {
                        device.uppercase().startsWith("OPPO") || brand == "OPPO" -> "OPPO" to "OPPO"
                        brand == "OnePlus" || "\u4E00\u52A0" in device -> "\u4E00\u52A0" to "\u4E00\u52A0 OnePlus"
                        "Realme" in device || brand == "Realme" -> "Realme" to "Realme"
                        else -> "OPPO" to "OPPO"
                    }
                    val romVersion = getStringField(rom, "version")
                    val androidVer = getStringOr(rom, "android_version", "")
                    val oppoVer = getStringOr(rom, "coloros_version", "")
                    // For example, "A.20" with Android "14" gives "A.20 (Android 14)". With no
                    // version, "14.0" in coloros_version gives "ColorOS 14.0". With neither, the
                    // Android version alone is used, possibly "".
                    val version = if (romVersion.isNotEmpty() && androidVer.isNotEmpty()) "$romVersion (Android $androidVer)" else romVersion.ifEmpty { if (oppoVer.isNotEmpty()) "ColorOS $oppoVer" else androidVer }
                    // Brand words are removed for the display name only, and extractModelCode
                    // still gets the raw device. A name made up only of brand words falls back to
                    // the raw one.
                    val strippedDevice = device.replace("\u4E00\u52A0", "").replace("OnePlus", "").trim().ifEmpty { device }
                    result.add(
                        RomItem(
                            brand = cat,
                            category = platform,
                            model = normalizeModelName(strippedDevice),
                            modelCode = extractModelCode(romVersion, device),
                            region = if (url.lowercase().contains("-cn")) "CN" else "Global",
                            version = version,
                            androidVer = androidVer,
                            flashType = "\u7EBF\u5237\u5305",
                            romSize = getStringOr(rom, "size", ""),
                            downloadUrl = url,
                            source = "oppo"
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * Unlike the JSON parsers, a missing or unreadable file gives an empty list instead of an
     * exception.
     */
    fun parseOplusLinks(seen: LinkedHashSet<String>): List<RomItem> {
        val content = try {
            val stream = openDataFile("oplus_rom_links_final.txt") ?: return emptyList()
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            return emptyList()
        }
        // Lines drive a small state machine. A model header sets the model and code and clears the
        // version, and a version line sets the pending version. A link line emits one item only
        // while a version is pending and then clears it, so each version line yields at most one
        // item. A status line also clears the pending version.
        val lines = content.lines()
        val result = ArrayList<RomItem>()
        var currentModel = ""
        var currentCode = ""
        var currentVersion = ""
        for (line in lines) {
            val trimmed = line.trimEnd()
            // Blank lines and "---" separators are skipped without touching the state.
            if (trimmed.isEmpty() || trimmed.startsWith("---")) continue
            if (trimmed.startsWith("\u673A\u578b:")) {
                // Takes the model name lazily, up to an optional bracketed code at the end of the
                // line that may end in "YS". "<label>: X 12 (PJD110)" gives model "X 12" and code
                // "PJD110", and without the brackets the code is "". If the line does not match,
                // the previous model and code stay, but the version is still cleared.
                val match = Regex("\u673A\u578b:\\s*(.+?)\\s*(?:\\(([A-Z]{2,4}\\d{3,4}(?:YS)?)\\))?$").find(trimmed)
                if (match != null) {
                    currentModel = match.groupValues[1].trim()
                    currentCode = match.groupValues[2]
                }
                currentVersion = ""
            } else if (trimmed.trim().startsWith("- \u7248\u672C:")) {
                // Splits at the first colon only, so a version that contains colons stays whole.
                val parts = trimmed.split(":", limit = 2)
                currentVersion = parts.getOrNull(1)?.trim() ?: ""
            } else if (trimmed.trim().startsWith("\u94FE\u63A5:") && currentVersion.isNotEmpty()) {
                val match = Regex("((?:https?://|__link__)\\S+)").find(trimmed)
                val url = match?.groupValues?.get(1) ?: ""
                val dedupKey = "oplus:$url"
                if ((url.startsWith("__link__") || url.startsWith("http")) && dedupKey !in seen) {
                    seen.add(dedupKey)
                    // The brand word is removed both with and without its trailing space. A name
                    // that was only the brand word keeps the original.
                    val modelClean = currentModel.replace("\u4E00\u52A0 ", "").replace("\u4E00\u52A0", "").trim().ifEmpty { currentModel }
                    result.add(
                        RomItem(
                            brand = "\u4E00\u52A0",
                            category = "\u4E00\u52A0 OnePlus",
                            model = modelClean,
                            modelCode = currentCode,
                            region = "CN",
                            version = currentVersion,
                            flashType = "\u7EBF\u5237\u5305",
                            downloadUrl = url,
                            source = "oplus"
                        )
                    )
                }
                currentVersion = ""
            } else if (trimmed.contains("[\u72B6\u6001]")) {
                currentVersion = ""
            }
        }
        return result
    }

    /**
     * Reads a top-level JSON array, and throws when the file is absent or the content is not an
     * array.
     */
    fun parseFlymeRoms(seen: LinkedHashSet<String>): ArrayList<RomItem> {
        val stream = openDataFile("flyme_roms.json") ?: throw Exception("flyme_roms.json \u672A\u4E0B\u8F7D")
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val jArray = JsonParser.parseString(text).asJsonArray
        val result = ArrayList<RomItem>()
        for (element in jArray) {
            val obj = element.asJsonObject
            // Falls back from direct_url to download_url to url only when a key is absent, null or
            // unreadable. A present empty string stops the chain, and that entry is then skipped
            // below. The fallbacks are evaluated even when direct_url exists.
            val url = getStringOr(obj, "direct_url", getStringOr(obj, "download_url", getStringOr(obj, "url", "")))
            val dedupKey = "flyme:$url"
            // Entries with no URL are skipped here, unlike in the other URL parsers.
            if (url.isEmpty() || dedupKey in seen) continue
            seen.add(dedupKey)
            val device = getStringOr(obj, "device", "")
            var version = getStringOr(obj, "version", "")
            val ft = getStringOr(obj, "type", "")
            val sizeMb = getStringOr(obj, "size_mb", "")
            // The type is appended in brackets, so "8.0" with type "full" gives "8.0 (full)", and
            // size_mb "3500" gives "3500MB".
            if (ft.isNotEmpty()) version += " ($ft)"
            val size = if (sizeMb.isNotEmpty()) "${sizeMb}MB" else ""
            result.add(
                RomItem(
                    brand = "\u9B45\u65CF",
                    category = "\u9B45\u65CF",
                    model = device,
                    modelCode = "",
                    region = "CN",
                    version = version,
                    flashType = "\u5361\u5237\u5305",
                    romSize = size,
                    downloadUrl = url,
                    source = "flyme"
                )
            )
        }
        return result
    }

    /**
     * Throws when the file is absent and returns an empty list when there is no "roms" array. seen
     * keys use this source's prefix.
     */
    fun parseDaxiaamuRoms(seen: LinkedHashSet<String>): List<RomItem> {
        val j = readJsonObject("daxiaamu_oppo_realme_roms.json")
        val arr = j.getAsJsonArray("roms") ?: return emptyList()
        val result = ArrayList<RomItem>()
        for (element in arr) {
            val obj = element.asJsonObject
            val url = getStringField(obj, "url")
            val dedupKey = "daxiaamu:$url"
            if (dedupKey in seen) continue
            seen.add(dedupKey)
            val brand = getStringOr(obj, "brand", "OPPO")
            val device = getStringField(obj, "device")
            val version = getStringField(obj, "version")
            // A record counts as the second brand by its brand field or by either brand word in
            // the device. brand and category then get the same label.
            val isRealme = brand == "Realme" || "Realme" in device || "\u771F\u6211" in device
            val category = if (isRealme) "Realme" else "OPPO"
            val platform = if (isRealme) "Realme" else "OPPO"
            // For that brand, the brand words and one pair of ASCII or full-width brackets are
            // stripped, then the English brand word is put back in front, which normalizeModelName
            // turns into the CJK prefix. A device "<prefix>（X2）" becomes "X2" before the prefix is
            // added, and if nothing is left the raw device is used.
            val modelName = if (isRealme) {
                val cn = device.replace("\u771F\u6211", "").replace("Realme", "").trim()
                val clean = cn.removePrefix("\uFF08").removePrefix("(").trimStart()
                    .removeSuffix("\uFF09").removeSuffix(")").trimEnd()
                if (clean.isNotEmpty()) "Realme $clean" else device
            } else device
            result.add(
                RomItem(
                    brand = category,
                    category = platform,
                    model = normalizeModelName(modelName),
                    modelCode = extractModelCode(version, device),
                    region = "CN",
                    version = version,
                    flashType = "卡刷包",
                    downloadUrl = url,
                    source = "daxiaamu"
                )
            )
        }
        return result
    }

    /**
     * Works like getStringOr with default "", except that nothing is caught, so a nested object
     * value throws out of the calling parser.
     */
    fun getStringField(obj: JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        return if (el.isJsonNull) "" else el.asString ?: ""
    }

    /**
     * Switches to the IO dispatcher, passes this fetcher and the log callback to RomIndexLoader,
     * and returns whatever its load returns.
     */
    suspend fun loadAllData(log: (String) -> Unit) = withContext(Dispatchers.IO) {
        RomIndexLoader(this@RomListFetcher, log).load()
    }

    /**
     * The band depends on the prefix: about 1 for "OS", about 2 for "MIUI", about 10 for
     * "ColorOS", and 99 otherwise. A bigger number ranks lower: suffix 14 gives 10.0
     * - 0.14 = 9.86 and 13 gives 9.87. A non-numeric suffix counts as 0.
     */
    fun versionRank(v: String): Double {
        return when {
            v == "\u5176\u4ED6\u7248\u672C" -> 99.0
            v == "\u5176\u4ED6ColorOS\u7248\u672C" -> 10.0
            // Without this case, the bare prefix would compute 10.0 - 0 = 10.0 and tie with the
            // label on the line above. 10.1 places it just after that label.
            v == "ColorOS" -> 10.1
            v.startsWith("ColorOS") -> 10.0 - (v.substring(7).toIntOrNull() ?: 0) * 0.01
            v.startsWith("OS") -> 1.0 - (v.substring(2).toIntOrNull() ?: 0) * 0.01
            v.startsWith("MIUI") -> 2.0 - (v.substring(4).toIntOrNull() ?: 0) * 0.01
            else -> 99.0
        }
    }

    /**
     * `device` may list several names joined by " / ", and a match on any part is enough. The first
     * label accepts everything, and an unknown category matches nothing.
     */
    fun matchesBrand(device: String, category: String): Boolean {
        if (category == "\u5168\u90E8\u5206\u7C7B") return true
        for (b in device.split(" / ")) {
            val t = b.trim()
            // Only three category labels have rules. Any part containing the pad keyword, in
            // either script, passes the first label whatever brand word it starts with, so one
            // name can satisfy more than one category.
            when (category) {
                "\u5C0F\u7C73 Xiaomi" -> if (t.startsWith("\u5C0F\u7C73") || t.startsWith("Mi ") || t.startsWith("Xiaomi") || "\u5E73\u677F" in t || "Pad" in t) return true
                "\u7EA2\u7C73" -> if (t.startsWith("\u7EA2\u7C73") || t.startsWith("Redmi")) return true
                "POCO" -> if (t.startsWith("POCO")) return true
            }
        }
        return false
    }

    /**
     * Each part is re-categorised with an empty brand, so only keyword rules apply. The first
     * label accepts every series.
     */
    fun matchesModel(device: String, series: String): Boolean {
        if (series == "\u5168\u90E8\u578B\u53F7") return true
        val parts = device.split(" / ")
        for (p in parts) {
            // Parts are trimmed first because several categorizeDevice rules test the start of the
            // key, such as the turbo and leading-digit checks.
            if (categorizeDevice(p.trim(), "") == series) return true
        }
        return false
    }

    /**
     * Runs ResolveLinkTask on the IO dispatcher, passing this fetcher and the source, and returns
     * its result.
     */
    suspend fun resolveLink(source: String, url: String): String {
        return withContext(Dispatchers.IO) {
            ResolveLinkTask(url, this@RomListFetcher, source).run()
        }
    }

    /**
     * Runs DownloadLinkFetcher on the caller's thread, with no dispatcher switch.
     */
    fun fetchDownloadLinks(device: String, region: String, index: Int): List<String> {
        return DownloadLinkFetcher(this, device, region, index).fetch()
    }

    /**
     * Resolves the URLs one after another in list order, each on the IO dispatcher, so the result
     * has the same size and order as urls.
     */
    suspend fun resolveLinks(source: String, urls: List<String>): List<String> {
        return urls.map { resolveLink(source, it) }
    }

    /**
     * Returns the file to parse, or null. Whenever a request cannot produce a fresh copy, the
     * cached copy is returned in place of null if it exists. isRetry marks the single repeat made
     * after a token refresh.
     */
    fun downloadCached(name: String, fileName: String, log: (String) -> Unit, isRetry: Boolean): File? {
        val token = AuthSession.token
        val dst = File(cacheDir, fileName)
        // A body goes to this side file, which replaces the cached copy only once it is whole.
        val part = File(cacheDir, "$fileName.part")

        // With no token, no request is made: the cached copy is used if present, else null.
        if (token == null) {
            if (dst.exists()) {
                log("$name (\u79BB\u7EBF\u7F13\u5B58)")
                return dst
            }
            log("$name: \u672A\u767B\u5F55\uFF0C\u65E0\u6CD5\u83B7\u53D6\u6570\u636E")
            return null
        }

        // A missing or unparsable ETag file gives an empty map, so the request goes out without
        // If-None-Match and the full body is downloaded.
        val cache: MutableMap<String, String> = try {
            val jsonObj = JSONObject(etagFile.readText())
            val map = mutableMapOf<String, String>()
            jsonObj.keys().forEach { map[it] = jsonObj.getString(it) }
            map
        } catch (_: Exception) { mutableMapOf() }

        val response: okhttp3.Response
        try {
            // The base comes from ConfigValueSupplier, the decoded constant is a fixed path, and
            // name is appended as given.
            val url = ConfigValueSupplier.BASE_URL_PROVIDER() + String(Base64.decode("L2FwaS9hcHAvcm9tLXN0cnVjdHVyZS8=", Base64.NO_WRAP), Charsets.UTF_8) + name
            val reqBuilder = Request.Builder().url(url)
                .header("X-App-Token", token)
            // Conditional request only when a cached copy is there to fall back on
            cache[name]?.let { if (dst.exists()) reqBuilder.header("If-None-Match", it) }
            // execute blocks until the response headers arrive. A connection failure, a timeout or
            // an invalid URL lands in the catch below.
            response = httpClient.newCall(reqBuilder.build()).execute()
        } catch (e: Exception) {
            if (dst.exists()) {
                log("$name (\u7F51\u7EDC\u9519\u8BEF\uFF0C\u4F7F\u7528\u7F13\u5B58)")
                return dst
            }
            log("$name \u4E0B\u8F7D\u5931\u8D25: ${e.message}")
            return null
        }

        // The server reports the cached copy as current, so it is returned unchanged and the
        // stored ETag is kept.
        if (response.code == 304) {
            response.close()
            log("$name (\u7F13\u5B58\u547D\u4E2D)")
            return dst
        }

        if (response.code != 200) {
            // On 401, AuthSession.refreshToken is called once, and if it returns true the whole
            // call repeats with isRetry set. A second 401, or a false result, ends in the cached
            // copy or null, so the recursion is at most one level deep.
            if (response.code == 401) {
                response.close()
                if (isRetry || !AuthSession.refreshToken()) {
                    if (dst.exists()) {
                        log("$name (\u4EE4\u724C\u8FC7\u671F\uff0c\u4F7F\u7528\u7F13\u5B58)")
                        return dst
                    }
                    log("$name: \u8BA4\u8BC1\u5931\u8D25\uFF0C\u8BF7\u91CD\u65B0\u767B\u5F55")
                    return null
                }
                return downloadCached(name, fileName, log, true)
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure. A
            // 500, for example, returns the cached copy or null.
            response.close()
            if (dst.exists()) {
                log("$name (HTTP ${response.code}\uFF0C\u4F7F\u7528\u7F13\u5B58)")
                return dst
            }
            log("$name \u4E0B\u8F7D\u5931\u8D25: HTTP ${response.code}")
            return null
        }

        try {
            val body = response.body
            if (body != null) {
                val total = body.contentLength()
                val input = body.byteStream()
                // use closes the part file before the rename below, even when a read or write
                // throws.
                part.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var downloaded = 0L
                    var read: Int
                    // Each call reads up to 64 KiB, and read returns -1 only at the end of the
                    // stream.
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        downloaded += read
                        // Percent is only logged when Content-Length is known (> 0), once per read
                        // (up to 64 KiB). Long arithmetic avoids overflow, e.g. 32768 of 65536
                        // gives 50.
                        if (total > 0) {
                            val pct = (downloaded * 100 / total).toInt()
                            log("\u4E0B\u8F7D $name... ${pct}%")
                        }
                    }
                }
                part.renameTo(dst)
            }
            // The new ETag is stored only after a successful body write. A failure to write the
            // ETag file is ignored, which only makes the next request unconditional.
            val respEtag = response.header("ETag")
            if (respEtag != null) {
                cache[name] = respEtag
                try { etagFile.writeBytes(JSONObject(cache).toString().toByteArray()) } catch (_: Exception) {}
            }
            response.close()
            log("$name \u4E0B\u8F7D\u5B8C\u6210")
            return dst
        } catch (e: Exception) {
            response.close()
            // Removing the partial file means the next call starts from scratch, and the previous
            // cached copy, if any, is what gets returned now.
            part.delete()
            if (dst.exists()) {
                log("$name (\u7F51\u7EDC\u9519\u8BEF\uFF0C\u4F7F\u7528\u7F13\u5B58)")
                return dst
            }
            log("$name \u4E0B\u8F7D\u5931\u8D25: ${e.message}")
            return null
        }
    }
}
