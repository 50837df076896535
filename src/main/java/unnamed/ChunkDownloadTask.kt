/*
 * Downloads one byte range of a remote file into its matching position in a shared local file,
 * making up to three attempts. run works out the range from the chunk index and sends a Range
 * request through the downloader's client. It streams the body straight into the file at the range
 * start and adds each read to the shared counter. The downloader's cancelled flag is checked
 * before every attempt and every read, and true comes back only when the stream ends without
 * cancellation.
 */
package unnamed

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import okhttp3.Request

class ChunkDownloadTask(
    private val chunkIndex: Int,
    private val chunkSize: Long,
    private val chunkCount: Int,
    private val totalSize: Long,
    private val downloader: FileDownloader,
    private val url: String,
    private val file: File,
    private val downloadedBytes: AtomicLong
) {
    suspend fun run(): Boolean {
        val start = chunkIndex.toLong() * chunkSize
        // The last chunk ends at totalSize - 1, so it takes the remainder; for example, with
        // totalSize 10, chunkSize 4 and chunkCount 3, chunk 1 covers 4..7 and chunk 2 covers 8..9.
        val end = if (chunkIndex == chunkCount - 1) totalSize - 1 else (chunkIndex + 1).toLong() * chunkSize - 1

        // 最多尝试 3 次，失败后依次等待 1s、2s 再重试
        for (attempt in 0..2) {
            if (downloader.cancelled) return false
            // Bytes this attempt counted; taken back if it fails, as the retry reads the range again.
            var attemptBytes = 0L
            // An exception from the call or the stream is caught below: this attempt's bytes are
            // subtracted and the loop moves on to the next attempt.
            try {
                val headers = FileDownloader.buildHeaders(url)
                val request = Request.Builder().url(url).apply {
                    headers.forEach { (k, v) -> addHeader(k, v) }
                    addHeader("Range", "bytes=$start-$end")
                }.build()

                val response = downloader.client.newCall(request).execute()
                // Any other status closes the response and falls through to the retry delay.
                if (response.code in listOf(200, 206)) {
                    val body = response.body
                    // 响应没有内容时直接失败，不再重试
                    if (body == null) {
                        response.close()
                        return false
                    }
                    RandomAccessFile(file, "rw").use { raf ->
                        raf.seek(start)
                        val buffer = ByteArray(256 * 1024)
                        body.byteStream().use { stream ->
                            while (true) {
                                if (downloader.cancelled) break
                                val bytesRead = stream.read(buffer)
                                if (bytesRead == -1) break
                                raf.write(buffer, 0, bytesRead)
                                downloadedBytes.addAndGet(bytesRead.toLong())
                                attemptBytes += bytesRead
                            }
                        }
                    }
                    response.close()
                    // If the read loop stopped because of cancellation, the chunk is left partial
                    // and false is returned without a retry.
                    return !downloader.cancelled
                }
                response.close()
            } catch (_: Exception) { downloadedBytes.addAndGet(-attemptBytes) }
            if (attempt < 2) delay((1L shl attempt) * 1000)
        }
        return false
    }
}
