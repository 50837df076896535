/*
 * Owns the cloud-extract state and runs a PayloadExtractor for it. uiState is the writable flow,
 * and uiStateFlow is the read-only view the screen collects. listPartitions and extractImages call
 * the extractor with a LogMessageUpdater bound to this view model, then clear their busy flag and
 * store either the result or the error in a single state write. Toggling partitions and OTA
 * actions are handed to lambda objects that work on this view model.
 */
package unnamed

import android.app.Application
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import com.lansarex.romtool.ClickActionLambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

class ExtractViewModel(application: Application) : AndroidViewModel(application) {
    val extractor = PayloadExtractor()
    val uiState: MutableStateFlow<CloudExtractUiState>
    val uiStateFlow: StateFlow<CloudExtractUiState>

    init {
        // The initial state selects "boot"; the URL, lists and log are empty. The output
        // directory is left empty here and is filled in below from the built path.
        val state = MutableStateFlow(CloudExtractUiState("", "boot", "", false, false, emptyList(), setOf("boot"), 0, "", emptyList(), null, false, emptyList()))
        this.uiState = state
        this.uiStateFlow = state.asStateFlow()
        // The output is a fixed folder under the public Downloads directory. Only its absolute
        // path is stored in the state.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Extract")
        state.value = state.value.copy(outputDir = file.absolutePath)
    }

    /** Runs on the caller's thread (OtaActionLambda 0 starts it on IO) and ends the listing. */
    fun listPartitions(url: String) {
        try {
            val parts = extractor.listPartitions(url, LogMessageUpdater(this, 0))
            // The busy flag and the list change in one assignment, so the screen never sees one
            // without the other.
            uiState.value = uiState.value.copy(isListingPartitions = false, partitionList = parts)
        } catch (e: Exception) {
            fail(e, uiState.value.copy(isListingPartitions = false))
        }
    }

    /** Writes `<name>.img` for each partition into outDir; a refusal leaves its last message as the error. */
    fun extractImages(url: String, outDir: File, partitions: List<String>) {
        try {
            val done = extractor.extractPayload(url, outDir, partitions, LogMessageUpdater(this, 1))
            // Read after the extractor returns, so it holds everything LogMessageUpdater wrote
            // meanwhile, including the last statusMessage used as the error.
            val s = uiState.value
            uiState.value = if (done) {
                // toList stores a copy, so the state does not follow later changes to the
                // extractor's collection.
                s.copy(isExtracting = false, extractionComplete = true, outputFiles = extractor.writtenImages.toList())
            } else {
                s.copy(isExtracting = false, errorMessage = s.statusMessage)
            }
        } catch (e: Exception) {
            // Only Exception is caught; an Error thrown by the extractor leaves isExtracting set.
            fail(e, uiState.value.copy(isExtracting = false))
        }
    }

    private fun fail(e: Exception, s: CloudExtractUiState) {
        // An exception without a message falls back to its toString, which includes the class
        // name.
        val message = e.message ?: e.toString()
        uiState.value = s.copy(errorMessage = message, logMessages = s.logMessages + "错误: $message")
    }

    fun togglePartition(part: String) = ClickActionLambda(1, this, part).invoke()

    fun otaAction(actionId: Int) = OtaActionLambda(this, actionId).invoke()
}
