package unnamed

class LogMessageUpdater(
    val viewModel: ExtractViewModel,
    val caseId: Int,
) : kotlin.jvm.internal.Lambda<Unit>(2), (Int, String) -> Unit {
    /**
     * p1 is the new progress and p2 the message that is shown and logged.
     */
    override fun invoke(p1: Int, p2: String) {
        return when (caseId) {
            0 -> appendLog(p1, p2)
            else -> appendLog(p1, p2)
        }
    }

    // Updates progress and status, and appends the message to the log
    fun appendLog(progress: Int, message: String) {
        // Each call adds one log entry, and nothing here ever trims the log.
        viewModel.uiState.value =
            viewModel.uiState.value.copy(
                progress = progress,
                statusMessage = message,
                logMessages = viewModel.uiState.value.logMessages + message
            )
    }
}
