/*
 * Polls the shared byte counter every 200 ms until the scope or the downloader is cancelled, and
 * reports bytes, speed, percent and ETA through onUpdate. Speed counts only the bytes added since
 * the previous sample.
 */
package unnamed

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 每 200ms 采样一次下载进度并回调。
 */
class ProgressMonitorTask(
    private val downloader: FileDownloader,
    private val downloaded: AtomicLong,
    private val totalSize: Long,
    private val onUpdate: (DownloadProgress) -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        var lastBytes = 0L
        var lastTime = System.currentTimeMillis()
        while (scope.isActive && !downloader.cancelled) {
            delay(200)
            val currentBytes = downloaded.get()
            val now = System.currentTimeMillis()
            val elapsed = (now - lastTime) / 1000.0
            // For example, 100,000 new bytes over 0.2 s gives 500,000 bytes/s.
            val spd = if (elapsed > 0) (currentBytes - lastBytes) / elapsed else 0.0
            // Multiplying before dividing keeps integer precision, so 512 of 2048 gives 25.
            // coerceIn holds the result to 0..100, and a totalSize of 0 makes this division throw.
            val prog = (currentBytes * 100 / totalSize).toInt().coerceIn(0, 100)
            val eta = FileDownloader.formatEta(totalSize, currentBytes, spd)
            onUpdate(DownloadProgress(currentBytes, totalSize, spd, prog, eta))
            lastBytes = currentBytes
            lastTime = now
        }
    }
}
