package unnamed

/**
 * Snapshot of one download; eta is already formatted text, not a duration.
 */
data class DownloadProgress(
    val downloaded: Long,
    val total: Long,
    val speed: Double,
    val percent: Int,
    val eta: String
)
