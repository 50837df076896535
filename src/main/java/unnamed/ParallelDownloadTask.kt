/*
 * Starts one ChunkDownloadTask per chunk index on the IO dispatcher, all sharing the file, the
 * downloader and the byte counter, then awaits them in index order. Each chunk that returns false
 * adds one to failedChunks, so a count of zero means every chunk finished.
 */
package unnamed

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 并发下载所有分片，下载失败的分片数累加到 failedChunks。
 */
class ParallelDownloadTask(
    private val chunkCount: Int,
    private val chunkSize: Long,
    private val totalSize: Long,
    private val downloader: FileDownloader,
    private val url: String,
    private val file: File,
    private val downloaded: AtomicLong,
    private val failedChunks: AtomicLong
) {
    suspend fun run(scope: CoroutineScope) {
        (0 until chunkCount).map { idx ->
            scope.async(Dispatchers.IO) {
                // When chunkCount is 0, nothing is launched and failedChunks stays unchanged.
                ChunkDownloadTask(
                    idx, chunkSize, chunkCount, totalSize,
                    downloader, url, file, downloaded
                ).run()
            }
        }.forEach { if (!it.await()) failedChunks.incrementAndGet() }
    }
}
