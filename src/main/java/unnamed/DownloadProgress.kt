package unnamed

import com.lansarex.romtool.data.model.FirmwareItem

/**
 * Snapshot of one download; eta is already formatted text, not a duration.
 */
data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Double,
    val percentage: Int,
    val eta: String
)

/** The same size text as the firmware list ("1.50 MB"; "-" for nothing yet). */
fun formatBytes(bytes: Long): String = FirmwareItem(size = bytes).getFormattedSize()
