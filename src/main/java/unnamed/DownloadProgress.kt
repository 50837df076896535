package unnamed

/**
 * Snapshot of one download; eta is already formatted text, not a duration.
 */
data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Double,
    val percentage: Int,
    val etaSeconds: String
)

/**
 * Steps are powers of 1024, e.g. 1572864 gives "1.50 MB"; below 1 KB the bytes are shown as is.
 */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1024L * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "%.2f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
