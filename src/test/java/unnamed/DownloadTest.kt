package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RomRoutes
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val routes = TestServer.server.route(RomRoutes::class.java)

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() = routes.fileLog.clear()

    private fun download(downloader: FileDownloader, name: String, progress: MutableList<DownloadProgress> = ArrayList(), onName: (String) -> Unit = {}) =
        runBlocking { downloader.resolveAndDownload(TestServer.server.baseUrl() + "/rom/" + name, tmp.root.path, 8, { progress.add(it) }, onName) }

    @Test
    fun rangedDownloadWritesTheServedFileInEightParts() {
        val progress = ArrayList<DownloadProgress>()
        val file = download(FileDownloader(), "CPH2581_16.0.0.zip", progress).getOrThrow()
        assertArrayEquals(RomRoutes.fileBytes("CPH2581_16.0.0.zip"), file.readBytes())
        assertEquals(List(8) { "CPH2581_16.0.0.zip 206" }, routes.fileLog)
        assertEquals(100, progress.last().percentage)
    }

    @Test
    fun serverWithoutRangesGivesOneStream() {
        val file = download(FileDownloader(), "vermeer_V14.tgz").getOrThrow()
        assertArrayEquals(RomRoutes.fileBytes("vermeer_V14.tgz"), file.readBytes())
        assertEquals(listOf("vermeer_V14.tgz 200"), routes.fileLog)
    }

    @Test
    fun cancelStopsTheDownloadAndALaterOneWorks() {
        val downloader = FileDownloader()
        val cancelled = download(downloader, "PKB110_16.0.0.zip") { downloader.cancelled = true }
        assertEquals("下载已取消", cancelled.exceptionOrNull()?.message)
        assertFalse(File(tmp.root, "PKB110_16.0.0.zip").exists())
        val file = download(downloader, "PKB110_16.0.0.zip").getOrThrow()
        assertArrayEquals(RomRoutes.fileBytes("PKB110_16.0.0.zip"), file.readBytes())
    }
}
