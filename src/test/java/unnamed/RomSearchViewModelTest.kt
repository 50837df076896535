/*
 * Drives RomSearchViewModel directly: the filter chain, keyword search and its hints, link
 * resolving and copying, downloads with progress and cancel, and the C16 browser.
 * RomFilterSelectionHandler(vm, n) takes the index of the dropdown being set. Here 3 is category,
 * 4 series, 5 device, 6 OS version, 7 flash type and 8 keyword, while 1 and 2 are the C16 device
 * and region. ActionRunner and ActionReference take action codes the same way. loaded() builds a
 * view model and waits for its first load, so every test starts from the full ROM list.
 */
package unnamed

import android.app.Application
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.RomRoutes
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class RomSearchViewModelTest {
    private val routes = TestServer.server.route(RomRoutes::class.java)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val base = TestServer.server.baseUrl()

    @Before
    fun setUp() {
        DeviceAuth.token = "romui-token"
    }

    @After
    fun tearDown() {
        DeviceAuth.token = null
    }

    /** Polls [done], running the main looper's posted work in between unless [idle] is false. */
    private fun waitFor(idle: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun loaded() = RomSearchViewModel(app).also { vm -> waitFor { !vm.uiState.value.isLoading } }

    private val RomSearchViewModel.state get() = uiState.value

    /**
     * Reads the text of the first clip item, or null when nothing has been copied.
     */
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun filterChainNarrowsSeriesDevicesAndVersions() {
        val vm = loaded()
        RomFilterSelectionHandler(vm, 3)("一加 OnePlus")
        // Picking a category enables the series choice but not the device choice until a series is
        // picked.
        assertTrue(vm.state.seriesEnabled)
        assertFalse(vm.state.deviceEnabled)
        assertEquals(SERIES, vm.state.seriesList)
        RomFilterSelectionHandler(vm, 4)(SERIES[2])
        assertEquals(DEVICES, vm.state.devices)
        // Versions of the device, ranked newest first rather than alphabetically.
        RomFilterSelectionHandler(vm, 5)("12")
        // Versions are ranked newest first, and the all-versions entry comes last.
        assertEquals(listOf("ColorOS16", "ColorOS15", "ColorOS14", "全部版本"), vm.state.osVersions)
        // Choosing a device starts a search with four results. Narrowing to ColorOS14 leaves one,
        // and the flash-type filter then leaves none; the status message counts each time.
        waitFor { vm.state.results.isNotEmpty() }
        assertEquals(4, vm.state.results.size)
        RomFilterSelectionHandler(vm, 6)("ColorOS14")
        waitFor { vm.state.results.size == 1 }
        assertEquals("找到 1 条ROM", vm.state.statusMessage)
        RomFilterSelectionHandler(vm, 7)("线刷包")
        waitFor { vm.state.results.isEmpty() }
        assertEquals("找到 0 条ROM", vm.state.statusMessage)
    }

    @Test
    fun keywordSearchAndEachEarlyHint() {
        val vm = loaded()
        vm.search()
        // Without a category, search only sets a hint carrying the loaded count. Each further
        // level of the chain gives its own hint until a device or keyword is supplied.
        assertEquals("已加载 ${vm.repository.roms.size} 条ROM | 请先选择分类", vm.state.errorMessage)
        RomFilterSelectionHandler(vm, 3)("一加 OnePlus")
        vm.search()
        assertEquals("已选择: 一加 OnePlus | 请选择型号系列", vm.state.errorMessage)
        RomFilterSelectionHandler(vm, 4)(SERIES[2])
        vm.search()
        assertEquals("已选择: 一加 OnePlus > ${SERIES[2]} | 请选择具体机型或输入关键词搜索", vm.state.errorMessage)

        // A keyword skips the hints; it is trimmed and matched against codenames regardless of case.
        RomFilterSelectionHandler(vm, 3)("全部分类")
        RomFilterSelectionHandler(vm, 8)("  HOUJI ")
        ActionReference(vm, 1)()
        waitFor { vm.state.results.isNotEmpty() }
        assertEquals(listOf("Xiaomi 14"), vm.state.results.map { it.device })
        assertEquals("找到 1 条ROM", vm.state.statusMessage)
    }

    @Test
    fun linkValueIsResolvedThenCopied() {
        val vm = loaded()
        // This item's download URL is a __link__ value that the server must resolve before
        // anything can be copied.
        val item = vm.repository.roms.first { it.downloadUrl.startsWith("__link__:") }
        // Called with false and no link, the action resolves the value through the server first,
        // then copies the result and shows a toast.
        CopyLinkAction(false, null, app, vm, item)()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast())
        assertEquals("$base/rom/PHK110_F.50.zip", clipboardText())

        // A value the server cannot resolve copies nothing.
        ShadowToast.reset()
        // After the failed resolve, the clipboard still holds the earlier link.
        RomLinkCallback(vm, item, app, 0)("__link__:unknown")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("链接解析失败", ShadowToast.getTextOfLatestToast())
        assertEquals("$base/rom/PHK110_F.50.zip", clipboardText())
    }

    @Test
    fun downloadShowsProgressThenCompletesAndCancelLeavesTheNextWorking() {
        val vm = loaded()
        val item = vm.repository.roms.first { it.device == "Xiaomi 14" }
        // The expected target is a folder under public Downloads, with the file named from the
        // codename and version.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Download/houji_OS1.0.5.0.zip")
        routes.fileLog.clear()
        ActionRunner(vm, item, 0)()
        // The overlay stays up with the last progress until the result reaches the main thread.
        waitFor(idle = false) { vm.state.downloadProgress?.percentage == 100 }
        assertTrue(vm.state.isDownloading)
        assertEquals("houji_OS1.0.5.0.zip", vm.state.downloadFilename)
        waitFor { !vm.state.isDownloading }
        assertNull(vm.state.downloadProgress)
        assertEquals("下载完成: houji_OS1.0.5.0.zip", vm.state.copiedMessage)
        assertNull(vm.state.errorMessage)
        assertEquals(file.path, vm.state.downloadResult)
        assertArrayEquals(RomRoutes.fileBytes("houji_OS1.0.5.0.zip"), file.readBytes())
        // Eight 206 answers show that the file was fetched as eight ranges.
        assertEquals(List(8) { "houji_OS1.0.5.0.zip 206" }, routes.fileLog)

        // Cancelled from the overlay while its eight parts are under way: the file is removed.
        vm.uiState.value = vm.state.copy(copiedMessage = null)
        routes.fileLog.clear()
        // The latch makes the route hold each request, so all eight parts are in flight when
        // ActionReference with 0 cancels them.
        routes.hold = CountDownLatch(1)
        ActionRunner(vm, item, 0)()
        assertTrue(vm.state.isDownloading)
        waitFor { routes.fileLog.size == 8 }
        ActionReference(vm, 0)()
        routes.hold.countDown()
        routes.hold = null
        // Cancel clears the downloading flag at once, before the held requests finish. Waiting for
        // parseJob then confirms the cleanup: no completion message is set and the file is
        // deleted.
        assertFalse(vm.state.isDownloading)
        assertEquals("下载已取消", vm.state.statusMessage)
        waitFor { vm.parseJob!!.isCompleted }
        assertNull(vm.state.copiedMessage)
        assertFalse(file.exists())

        // A third download completes normally, so the cancel left nothing behind that blocks the
        // next one.
        ActionRunner(vm, item, 0)()
        waitFor { !vm.state.isDownloading }
        assertEquals("下载完成: houji_OS1.0.5.0.zip", vm.state.copiedMessage)
    }

    @Test
    fun c16BrowserFetchesTheChosenVersionsLinksAndShowsTheServersRefusal() {
        val vm = loaded()
        // The C16 category switches to C16 mode and lists the devices from the C16 index.
        RomFilterSelectionHandler(vm, 3)("C16直链")
        assertTrue(vm.state.isC16Mode)
        assertEquals(listOf("OP 12", "OPPO Find X8"), vm.state.c16DeviceNames)
        RomFilterSelectionHandler(vm, 1)("OPPO Find X8")
        // A device with one region shows its versions at once. A device with two regions lists the
        // regions, and the versions follow the region choice.
        assertEquals(listOf("PKB110_16.0.0.zip"), vm.state.c16Versions)
        RomFilterSelectionHandler(vm, 1)("OP 12")
        assertEquals(listOf("CN", "IN"), vm.state.c16Regions)
        RomFilterSelectionHandler(vm, 2)("IN")
        assertEquals(listOf("CPH2581_16.0.0.zip"), vm.state.c16Versions)
        RomFilterSelectionHandler(vm, 2)("CN")

        // Passing a version records the selected device and version and keeps the loading flag set
        // until the direct link arrives.
        ActionLambda(0, vm.state, vm)("CPH2581_16.0.0.zip")
        assertEquals("CPH2581_16.0.0.zip", vm.state.c16SelectedVersion)
        assertEquals("OP 12", vm.state.c16SelectedDevice)
        assertTrue(vm.state.isC16Loading)
        waitFor { !vm.state.isC16Loading }
        assertEquals(listOf("$base/rom/CPH2581_16.0.0.zip"), vm.state.c16Links)

        // Setting refuseSig to 1 makes the next signed request fail. The error must carry the
        // route's BAD_SIG text, and the links are emptied.
        routes.refuseSig.set(1)
        ActionLambda(0, vm.state, vm)("CPH2581_15.0.1.zip")
        waitFor { !vm.state.isC16Loading }
        assertEquals("获取直链失败: ${RomRoutes.BAD_SIG}", vm.state.errorMessage)
        assertEquals(emptyList<String>(), vm.state.c16Links)

        // A C16 result card fetches its own direct link, then copies it.
        val card = vm.repository.roms.first { it.source == "C16" && it.version == "PKB110_16.0.0.zip" }
        // Action 1 fetches the card's own link: c16FetchingKey holds its version while the fetch
        // runs, and the link is stored under that version in c16FetchedLinks.
        ActionRunner(vm, card, 1)()
        assertEquals(card.version, vm.state.c16FetchingKey)
        waitFor { vm.state.c16FetchingKey == null }
        val link = vm.state.c16FetchedLinks.getValue(card.version)
        assertEquals("$base/rom/PKB110_16.0.0.zip", link)
        // Given true and a link, the action copies that link directly; the clipboard check follows
        // at once with no wait.
        CopyLinkAction(true, link, app, vm, card)()
        assertEquals(link, clipboardText())
    }

    private companion object {
        val SERIES = listOf("Ace系列", "其他系列", "数字系列", "全部型号")
        val DEVICES = listOf("12", "全部机型")
    }
}
