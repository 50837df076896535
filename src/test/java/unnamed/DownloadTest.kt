/*
 * Downloads a file from RomRoutes with FileDownloader, asking for 8 parts. The route offers no
 * byte ranges, so the result must come from one plain request, and the log must hold a single 200
 * entry. The log is cleared before each test because the routes object is shared.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

    @Test
    fun serverWithoutRangesGivesOneStream() {
        val url = TestServer.server.baseUrl() + "/rom/vermeer_V14.tgz"
        val file = runBlocking { FileDownloader().resolveAndDownload(url, tmp.root.path, 8, {}, {}) }.getOrThrow()
        assertArrayEquals(RomRoutes.fileBytes("vermeer_V14.tgz"), file.readBytes())
        assertEquals(listOf("vermeer_V14.tgz 200"), routes.fileLog)
    }
}
