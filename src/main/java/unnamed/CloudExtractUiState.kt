/*
 * Holds one immutable snapshot of the cloud extraction screen: URL, partition and folder inputs,
 * busy flags, progress, messages, errors and output files.
 */
package unnamed

data class CloudExtractUiState(
    val inputUrl: String,
    val partitionsInput: String,
    val outputDir: String,
    val isListingPartitions: Boolean,
    val isExtracting: Boolean,
    val partitionList: List<String>,
    val selectedPartitions: Set<String>,
    val progress: Int,
    val statusMessage: String,
    val logMessages: List<String>,
    val errorMessage: String?,
    val extractionComplete: Boolean,
    val outputFiles: List<String>,
)
