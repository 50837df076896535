/*
 * Turns one of several UI actions, chosen by an integer code, into updates of the view model's
 * uiState and, for the two long-running actions, background work. Codes 0 and 1 check the trimmed
 * input and reset progress, logs and errors. They then set a busy flag and launch listPartitions
 * or extractImages on the IO dispatcher. Codes 2 and 3 select every listed partition or clear the
 * selection, and any other code empties the log.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OtaActionLambda(
    val viewModel: ExtractViewModel,
    val actionId: Int,
) : () -> Unit {
    override fun invoke() {
        val uiState = viewModel.uiState
        when (actionId) {
            0 -> {
                val url = uiState.value.inputUrl.trim()
                // Input made only of whitespace trims to empty, so it is rejected here with an
                // error and nothing is launched.
                if (url.isEmpty()) {
                    uiState.value = uiState.value.copy(errorMessage = "请输入OTA包URL或本地路径")
                } else {
                    uiState.value = uiState.value.copy(
                        isListingPartitions = true,
                        partitionList = emptyList(),
                        progress = 0,
                        logMessages = listOf("正在读取分区列表..."),
                        errorMessage = null,
                    )
                    // The state is replaced before the launch, so the busy flag is already set
                    // when the listing starts off the main thread.
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.listPartitions(url)
                    }
                }
            }
            1 -> {
                val url = uiState.value.inputUrl.trim()
                if (url.isEmpty()) {
                    uiState.value = uiState.value.copy(errorMessage = "请输入OTA包URL或本地路径")
                } else {
                    val partitions = uiState.value.selectedPartitions.toList()
                    // The URL check runs first, so an empty input reports the URL error even when
                    // no partition is selected.
                    if (partitions.isEmpty()) {
                        uiState.value = uiState.value.copy(errorMessage = "请选择至少一个分区")
                    } else {
                        val outDir = File(uiState.value.outputDir)
                        uiState.value = uiState.value.copy(
                            isExtracting = true,
                            progress = 0,
                            statusMessage = "准备提取...",
                            logMessages = listOf("开始提取分区: ${partitions.joinToString(", ")}"),
                            errorMessage = null,
                            extractionComplete = false,
                            outputFiles = emptyList(),
                        )
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            viewModel.extractImages(url, outDir, partitions)
                        }
                    }
                }
            }
            2 -> {
                // Converting to a set drops duplicate names. For example, a list of boot, boot and
                // system gives partitionsInput "boot,system" and selects two partitions.
                val all = uiState.value.partitionList.toSet()
                uiState.value = uiState.value.copy(
                    partitionsInput = all.joinToString(","),
                    selectedPartitions = all,
                )
            }
            3 -> {
                // The text field and the selected set are cleared together, so the two stay in
                // step.
                uiState.value = uiState.value.copy(
                    partitionsInput = "",
                    selectedPartitions = emptySet(),
                )
            }
            else -> {
                // Any code other than 0 to 3, such as 4 or -1, lands here and only clears the log.
                uiState.value = uiState.value.copy(logMessages = emptyList())
            }
        }
    }
}
