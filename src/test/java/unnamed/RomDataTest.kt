/*
 * Tests RomListFetcher and RomSearchViewModel against RomRoutes. It covers a first sync that
 * writes every index file and the categories, a second sync answered entirely with 304, 401
 * answers, a missing token, a truncated body, and the parser for each index format. setUp sets a
 * token and clears the index log so request counts start at zero, and tearDown removes the token
 * again for other test classes.
 */
package unnamed

import android.os.Looper
import com.lansarex.romtool.data.model.FirmwareIndex
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RomRoutes
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class RomDataTest {
    private val routes = TestServer.server.route(RomRoutes::class.java)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        DeviceAuth.token = "romdata-token"
        routes.indexLog.clear()
    }

    @After
    fun tearDown() {
        DeviceAuth.token = null
    }

    @Test
    fun syncWritesIndexesAndCategoriesThenRevalidatesWith304() {
        val vm = RomSearchViewModel(app)
        // The view model starts loading on its own. The loop idles the main looper so posted
        // updates land, and gives up after 30 s.
        val end = System.currentTimeMillis() + 30_000
        while (vm.uiState.value.isLoading && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("C16直链", "OPPO", "Realme", "一加 OnePlus", "小米 Xiaomi", "红米", "魅族", "全部分类"), vm.uiState.value.categories)
        // Every index file and c16_devices.json must exist with content, after seven index
        // requests each answered 200.
        for (name in vm.repository.indexFileNames.values + "c16_devices.json") {
            assertTrue(name, File(vm.repository.cacheDir, name).length() > 0)
        }
        assertEquals(7, routes.indexLog.count { it.endsWith(" 200") })

        routes.indexLog.clear()
        // A new fetcher over the same cache gets 304 for all seven requests yet ends with the same
        // roms, so the cached files are read in place of new bodies.
        val again = RomListFetcher(app)
        runBlocking { again.loadAllData {} }
        assertEquals(List(7) { "304" }, routes.indexLog.map { it.substringAfter(" ") })
        assertEquals(vm.repository.roms, again.roms)
    }

    @Test
    fun unauthorizedTriesOneRefreshAndNoTokenReadsTheCache() {
        val repo = RomListFetcher(app)
        val log = ArrayList<String>()
        // Setting refuseToken to 1 makes the next index request get a 401, as the log below shows.
        routes.refuseToken.set(1)
        // With nothing cached, a 401 gives null and an authentication message. Once a copy exists,
        // a 401 returns that copy and logs a different message. The log shows exactly one request
        // per call.
        assertNull(repo.downloadCached("flyme", "flyme_roms.json", { log.add(it) }, false))
        assertEquals(listOf("flyme 401"), routes.indexLog)
        assertTrue(log.last(), log.last().contains("认证失败"))

        val fresh = repo.downloadCached("flyme", "flyme_roms.json", { log.add(it) }, false)!!
        routes.refuseToken.set(1)
        assertEquals(fresh, repo.downloadCached("flyme", "flyme_roms.json", { log.add(it) }, false))
        assertTrue(log.last(), log.last().contains("令牌过期"))
        assertEquals(listOf("flyme 401", "flyme 200", "flyme 401"), routes.indexLog)

        // Without a token no request is sent: flyme comes from the cache, oppo has no cache and
        // gives null, and the log stays at three entries.
        DeviceAuth.token = null
        assertEquals(fresh, repo.downloadCached("flyme", "flyme_roms.json", { log.add(it) }, false))
        assertNull(repo.downloadCached("oppo", "oppo_rom_index.json", { log.add(it) }, false))
        assertEquals(3, routes.indexLog.size)

        // A body cut off halfway is not kept as the cache; the next sync fetches it whole.
        DeviceAuth.token = "romdata-token"
        // Setting cutIndex to 1 truncates the next body, and the call returns null; the following
        // call must return the complete JSON, ending in "]}".
        routes.cutIndex.set(1)
        assertNull(repo.downloadCached("oppo", "oppo_rom_index.json", { log.add(it) }, false))
        assertTrue(repo.downloadCached("oppo", "oppo_rom_index.json", { log.add(it) }, false)!!.readText().endsWith("]}"))
    }

    @Test
    fun parsersReadSmallInputs() {
        val repo = RomListFetcher(app)
        // Writes index files straight into the cache directory, so the parsers read them without
        // any request.
        fun put(name: String, text: String) = File(repo.cacheDir, name).writeText(text)
        put("xiaomi_rom_index.json", """{"skip":1,"items":[{"device":"Redmi K70","type":"fastboot","region":"CN","version":"V14.0.3.0","codename":"vermeer","download_url":"u.zip","_ft":"","android":null,"size":null}]}""")
        put("oneplus_all_roms.json", """{"roms":[{"url":"a-CN.zip","device":"OnePlus 12","version":"CPH2581_15.0"},{"url":"a-CN.zip","device":"x","version":"y"},{"url":"b.zip","device":"OnePlus","version":"v"}]}""")
        put("oppo_rom_index.json", """{"devices":[{"device":"OnePlus Ace 3","brand":"OnePlus","roms":[{"url":"c.zip","version":"A.20","android_version":"14"},{"url":"d.zip","version":"","coloros_version":"14.0"}]},{"device":"none"}]}""")
        put("daxiaamu_oppo_realme_roms.json", """{"roms":[{"url":"e.zip","brand":"Realme","device":"\u771F\u6211GT5 Pro","version":"RMX3888_11_A.20"}]}""")
        put("flyme_roms.json", """[{"direct_url":"f.zip","url":"g.zip","device":"Meizu 21","version":"Flyme 11","type":"Full","size_mb":"4800"},{"url":""}]""")
        put("oplus_rom_links_final.txt", "\u673A\u578b: OnePlus 11 (PHB110)\n- \u7248\u672C: PHB110_11_F.70\n---\n\u94FE\u63A5: http://h/p.zip\n\u94FE\u63A5: http://h/q.zip\n\u673A\u578b: Ace 2\n- \u7248\u672C: V2\n\u94FE\u63A5: __link__:x1\n")
        val seen = LinkedHashSet<String>()
        // Gson from createGson turns a null phone_name into an empty string, and a size of "2048"
        // formats as 2048 / 1024 = 2.00 KB.
        val firmware = FirmwareIndex.createGson().fromJson("""{"items":[{"phone_name":null,"url":"h.zip","size":"2048"}]}""", FirmwareIndex::class.java)
        assertEquals(listOf("", "h.zip", "2.00 KB"), firmware.items.single().let { listOf(it.phoneName, it.url, it.getFormattedSize()) })

        val xiaomi = repo.readXiaomiIndex().single()
        assertEquals(listOf("vermeer", "\u7EBF\u5237\u5305", ""), listOf(xiaomi.codename, xiaomi.flashType, xiaomi.androidVer))
        // The seen set is shared by all parsers and drops repeated URLs, so the second a-CN.zip
        // entry yields nothing. "OnePlus 12" becomes device "12", the -CN URL gives region CN and
        // b.zip gives Global.
        assertEquals(listOf("12" to "CN", "\u4E00\u52A0" to "Global"), repo.parseOnePlusRoms(seen).map { it.device to it.region })
        val oppo = repo.parseOppoIndex(seen)
        // The version joins the version with its Android version; an empty version falls back to
        // ColorOS plus coloros_version. A device without roms yields nothing, and the brand maps
        // to the shown category.
        assertEquals(listOf("A.20 (Android 14)", "ColorOS 14.0", "\u4E00\u52A0 OnePlus"), oppo.map { it.version } + oppo[0].category)
        val realme = repo.parseDaxiaamuRoms(seen).single()
        // The codename is the version text before its first underscore: RMX3888_11_A.20 gives
        // RMX3888.
        assertEquals(listOf("Realme", "\u771F\u6211GT5 Pro", "RMX3888"), listOf(realme.category, realme.device, realme.codename))
        val flyme = repo.parseFlymeRoms(seen).single()
        // direct_url wins over url, the type is added in parentheses, size_mb gets an MB suffix,
        // and the entry with an empty url is dropped.
        assertEquals(listOf("f.zip", "Flyme 11 (Full)", "4800MB"), listOf(flyme.downloadUrl, flyme.version, flyme.size))
        val oplus = repo.parseOplusLinks(seen)
        // Each model block yields one item with its first link. The codename comes from the
        // parentheses, and a model without them gets an empty codename.
        assertEquals(listOf("PHB110" to "http://h/p.zip", "" to "__link__:x1"), oplus.map { it.codename to it.downloadUrl })

        // Only the CN file of OP 12 yields an item. It shows device "12", codename CPH2581 from
        // before the underscore, and ColorOS15 from the major version after it.
        val c16 = repo.buildItems(mapOf("OP 12" to mapOf("CN" to listOf("CPH2581_15.0.1.zip"), "IN" to listOf("x")), "OPPO Find X8" to mapOf("IN" to listOf("y"))))
        assertEquals(listOf("12", "CPH2581", "ColorOS15", "\u6570\u5B57\u7CFB\u5217"), c16.single().let { listOf(it.device, it.codename, it.osVersion, it.series) })
    }
}
