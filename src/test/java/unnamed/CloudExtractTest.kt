/*
 * Tests the cloud extraction view model and screen against PayloadRoutes. The cases are listing
 * and extracting partitions from a remote zip, a bare payload and a local payload, refusing a
 * local zip, and the errors for an empty input and a URL that is no payload. The run helper enters
 * the input through RomFilterSelectionHandler, triggers an action code through otaAction, then
 * waits on uiState until both busy flags are clear, so each call returns a settled state.
 * Extracted images are compared byte for byte with the images the route built its payload from.
 */
package unnamed

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.PayloadRoutes
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class CloudExtractTest {
    @get:Rule
    val compose = createComposeRule()

    private val routes = TestServer.server.route(PayloadRoutes::class.java)
    /**
     * Partition names in OP_TYPES order; the listings are compared against this exact order.
     */
    private val names = PayloadRoutes.OP_TYPES.keys.toList()
    /**
     * Created on first use inside a test, and shared by the screen and the helpers within that
     * test.
     */
    private val vm by lazy { ExtractViewModel(ApplicationProvider.getApplicationContext()) }

    private fun url(file: String) = TestServer.server.baseUrl() + "/ota/" + file

    /** Types the input as the text field does, runs an action and waits until it is no longer busy. */
    private fun run(input: String, action: Int): CloudExtractUiState {
        RomFilterSelectionHandler(vm, 0).invoke(input)
        // Action codes as used here: 0 lists partitions, 1 extracts, 2 selects all, 3 clears the
        // selection and 4 clears the log.
        vm.otaAction(action)
        return runBlocking { withTimeout(30_000) { vm.uiState.first { !it.isListingPartitions && !it.isExtracting } } }
    }

    private fun assertImages(dir: File, parts: List<String>) {
        for (p in parts) assertArrayEquals(p, routes.images[p], File(dir, "$p.img").readBytes())
    }

    @Test
    fun screenListsRemoteZipAndExtractsEveryOpType() {
        compose.setContent { CloudExtractScreen(vm) }
        // An empty input is refused before any request, and the error shows as a toast once.
        compose.onNodeWithText("列出分区").performClick()
        compose.waitForIdle()
        // errorMessage is back to null after the toast, so the view model clears the error once it
        // has been shown.
        assertEquals("请输入OTA包URL或本地路径", ShadowToast.getTextOfLatestToast())
        assertNull(vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isListingPartitions)

        compose.onNode(hasSetTextAction()).performTextInput(url(PayloadRoutes.ZIP_NAME))
        compose.onNodeWithText("列出分区").performClick()
        compose.waitUntil(30_000) { vm.uiState.value.partitionList.isNotEmpty() }
        assertEquals(names, vm.uiState.value.partitionList)
        compose.onNodeWithText("全选").performClick()
        val dir = File(vm.uiState.value.outputDir)
        dir.deleteRecursively()
        // A longer image from an earlier extraction is cut to the new one.
        File(dir.apply { mkdirs() }, "boot.img").writeBytes(ByteArray(5 * PayloadRoutes.BLOCK_SIZE))
        compose.onNodeWithText("提取分区").performClick()
        compose.waitUntil(30_000) { vm.uiState.value.extractionComplete }
        // Output files follow partition order, each named with an .img suffix.
        assertEquals(names.map { "$it.img" }, vm.uiState.value.outputFiles)
        assertImages(dir, names)
        compose.onNodeWithText("odm.img").assertExists()
    }

    @Test
    fun barePayloadListsAndSelectionAndLogFollowTheButtons() {
        val s = run(url(PayloadRoutes.PAYLOAD_NAME), 0)
        assertNull(s.errorMessage)
        assertEquals(names, s.partitionList)
        vm.otaAction(2)
        assertEquals(names.toSet(), vm.uiState.value.selectedPartitions)
        // Removing odm after select-all leaves the other three, and partitionsInput joins them
        // with commas in list order.
        vm.togglePartition("odm")
        assertEquals("boot,system,vendor", vm.uiState.value.partitionsInput)
        vm.otaAction(3)
        assertEquals(emptySet<String>(), vm.uiState.value.selectedPartitions)
        vm.togglePartition("vendor")
        assertEquals(setOf("vendor"), vm.uiState.value.selectedPartitions)
        vm.otaAction(4)
        assertEquals(emptyList<String>(), vm.uiState.value.logMessages)
    }

    @Test
    fun localPayloadListsAndExtractsWhileLocalZipIsRefused() {
        // The temp file is deleted and recreated as a directory, which gives a fresh directory
        // with a unique name.
        val tmp = File.createTempFile("ota", "").apply { delete(); mkdirs() }
        val payload = File(tmp, "payload.bin").apply { writeBytes(routes.payload) }
        assertEquals(names, run(payload.path, 0).partitionList)
        vm.togglePartition("system")
        vm.togglePartition("odm")
        vm.togglePartition("boot")
        // A name kept from another payload: its old image is not this run's.
        vm.togglePartition("alpha")
        val dir = File(vm.uiState.value.outputDir).apply { deleteRecursively(); mkdirs() }
        File(dir, "system.img").writeBytes(ByteArray(5 * PayloadRoutes.BLOCK_SIZE))
        // alpha is selected but is not in this payload, so its one-byte file must not appear among
        // the outputs; only system and odm are expected, in that order.
        File(dir, "alpha.img").writeBytes(ByteArray(1))
        val done = run(payload.path, 1)
        assertEquals(listOf("system.img", "odm.img"), done.outputFiles)
        assertImages(dir, listOf("system", "odm"))

        val zip = File(tmp, "rom.zip").apply { writeBytes(routes.romZip) }
        // A local zip can still be listed, but extracting it is refused with an error and no
        // completion.
        assertEquals(names, run(zip.path, 0).partitionList)
        val refused = run(zip.path, 1)
        assertEquals("本地ZIP提取需要使用解压后的payload.bin", refused.errorMessage)
        assertFalse(refused.extractionComplete)
    }

    @Test
    fun urlThatIsNoPayloadGivesErrorAndClearsBusyFlags() {
        val listed = run(url(PayloadRoutes.TEXT_NAME), 0)
        // The first four bytes of the text body are reported as the magic: listing gives them
        // alone, and extraction wraps them in its own message.
        assertEquals("Thes", listed.errorMessage)
        assertEquals(emptyList<String>(), listed.partitionList)
        val extracted = run(url(PayloadRoutes.TEXT_NAME), 1)
        assertEquals("无效的payload: magic=Thes", extracted.errorMessage)
        assertFalse(extracted.extractionComplete)
    }
}
