/*
 * A (progress, message) callback that replaces the view model's UI state with the new progress and
 * status, and a log grown by one entry.
 */
package unnamed

class LogMessageUpdater(
    val viewModel: ExtractViewModel,
    val caseId: Int,
) : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) {
        // Every caseId, zero or any other, appends in the same way.
        return when (caseId) {
            0 -> appendLog(progress, message)
            else -> appendLog(progress, message)
        }
    }

    // Updates progress and status, and appends the message to the log
    fun appendLog(progress: Int, message: String) {
        viewModel.uiState.value =
            viewModel.uiState.value.copy(
                progress = progress,
                statusMessage = message,
                logMessages = viewModel.uiState.value.logMessages + message
            )
    }
}
