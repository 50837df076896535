/*
 * Downloads a file over HTTP into a download folder, either as parallel byte ranges or as one
 * stream, and reports progress through callbacks. resolveAndDownload probes the URL for its size,
 * range support and a Content-Disposition name, then hands off to downloadRanged or
 * downloadSingle. Both paths use the shared client and buildHeaders. The volatile cancelled flag
 * is the only cancel signal: each resolveAndDownload clears it, outside code sets it, and the read
 * loops and the progress reporter poll it. Errors come back as Result.failure instead of being
 * thrown.
 */
package unnamed

import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FileDownloader {
    /**
     * Volatile, so a write from another thread is seen by the read loops running on IO threads.
     */
    @Volatile
    var cancelled = false

    /**
     * The read timeout limits the gap between reads, not the whole transfer, so a long download
     * keeps going as long as bytes arrive within 120 s.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * downloadDir defaults to a subfolder of the public Downloads directory. The file name is
     * resolved and passed to onFileNameResolved before any body bytes are read.
     */
    suspend fun resolveAndDownload(
        url: String,
        downloadDir: String = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Download").path,
        concurrency: Int,
        onProgress: (DownloadProgress) -> Unit,
        onFileNameResolved: (String) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        // Reset here so that a cancel left over from an earlier download doesn't stop this one at
        // once.
        cancelled = false
        try {
            val head = probeFile(url)
            val totalSize = head.first
            val supportsRange = head.second
            // .name keeps only the last path segment of the header name or, when there is none, of
            // the URL with its query dropped; for example, a/b/rom.zip?x=1 gives rom.zip.
            val fileName = File(head.third ?: url.substringAfterLast("/").substringBefore("?")).name
            onFileNameResolved(fileName)

            val dir = File(downloadDir)
            dir.mkdirs()
            val file = File(dir, fileName)

            // Ranged mode needs range support, more than one worker and a known size; otherwise
            // one stream is used. In both modes an existing file with the same name is
            // overwritten.
            if (supportsRange && concurrency > 1 && totalSize > 0) {
                downloadRanged(url, file, totalSize, concurrency, onProgress)
            } else {
                downloadSingle(url, file, onProgress, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun downloadRanged(
        url: String,
        file: File,
        totalSize: Long,
        concurrency: Int,
        onProgress: (DownloadProgress) -> Unit
    ): Result<File> {
        // The file is sized up front, so each worker can seek to its own offset and write without
        // coordinating with the others.
        RandomAccessFile(file, "rw").use { it.setLength(totalSize) }
        // This is integer division, and the last chunk takes the remainder: 10 bytes over 3
        // workers gives ranges 0-2, 3-5 and 6-9.
        val chunkSize = totalSize / concurrency
        val downloaded = AtomicLong(0)
        val failedChunks = AtomicLong(0)

        // Reports progress while the chunks are being written
        val progressJob = CoroutineScope(Dispatchers.IO).launch {
            var lastCheckBytes = 0L
            var lastCheckTime = System.currentTimeMillis()
            while (true) {
                delay(200)
                if (cancelled) break
                val now = System.currentTimeMillis()
                val cur = downloaded.get()
                var speed = 0.0
                // Because of delay(200), this gap is nearly always reached, so speed is recomputed
                // on almost every tick. When it isn't reached, that report carries speed 0.0.
                if (now - lastCheckTime >= 200) {
                    val elapsed = (now - lastCheckTime) / 1000.0
                    if (elapsed > 0) speed = (cur - lastCheckBytes) / elapsed
                    lastCheckBytes = cur
                    lastCheckTime = now
                }
                val pct = if (totalSize > 0) (cur * 100 / totalSize).toInt().coerceIn(0, 100) else 0
                val eta = formatEta(totalSize, cur, speed)
                onProgress(DownloadProgress(cur, totalSize, speed, pct, eta))
            }
        }

        try {
            coroutineScope {
                // Each worker catches its own errors and counts them, so one failed chunk doesn't
                // cancel the sibling workers.
                List(concurrency) { index ->
                    launch(Dispatchers.IO) {
                        val start = index * chunkSize
                        val end = if (index == concurrency - 1) totalSize - 1 else (index + 1) * chunkSize - 1
                        try {
                            val req = Request.Builder().url(url)
                                .apply { buildHeaders(url).forEach { (k, v) -> addHeader(k, v) } }
                                .addHeader("Range", "bytes=$start-$end")
                                .build()
                            client.newCall(req).execute().use { resp ->
                                if (resp.code != 206) {
                                    failedChunks.incrementAndGet()
                                } else {
                                    writeChunk(resp, file, start, downloaded)
                                }
                            }
                        } catch (e: Exception) {
                            failedChunks.incrementAndGet()
                        }
                    }
                }.forEach { it.join() }
            }
        } finally {
            progressJob.cancel()
            // A cancel that also cancels the caller's job ends the joins with an exception, so a
            // cancelled download's partial file is deleted here, on either way out.
            if (cancelled) file.delete()
        }

        // Checked before failedChunks, so a cancelled download reports cancellation rather than
        // chunk failure.
        if (cancelled) {
            return Result.failure(Exception("下载已取消"))
        }
        if (failedChunks.get() > 0) {
            file.delete()
            return Result.failure(Exception("部分块下载失败"))
        }
        // A final 100% report, because the progress job may have last sampled before the last
        // bytes arrived.
        onProgress(DownloadProgress(totalSize, totalSize, 0.0, 100, ""))
        return Result.success(file)
    }

    /**
     * Each call opens its own RandomAccessFile, so concurrent workers never share a file pointer.
     * The downloaded counter is shared by all workers and read by the progress job. A null body
     * returns without writing anything.
     */
    private suspend fun writeChunk(
        resp: Response,
        file: File,
        offset: Long,
        downloaded: AtomicLong
    ) {
        val body = resp.body ?: return
        val raf = RandomAccessFile(file, "rw")
        try {
            raf.seek(offset)
            val buf = ByteArray(65536)
            body.byteStream().use { inp ->
                while (true) {
                    // A cancel takes effect after the current 64 KiB buffer, and the partial file
                    // is left for downloadRanged to delete.
                    if (cancelled) break
                    val read = inp.read(buf)
                    if (read == -1) break
                    raf.write(buf, 0, read)
                    downloaded.addAndGet(read.toLong())
                }
            }
        } finally {
            raf.close()
        }
    }

    /**
     * Streams the body straight to the file and reports progress at most every 200 ms, with
     * startTime as the start of the first interval. The total comes from Content-Length and is 0
     * when that header is missing. A total of 0 makes the percentage 0 and the ETA empty.
     */
    private fun downloadSingle(
        url: String,
        file: File,
        onProgress: (DownloadProgress) -> Unit,
        startTime: Long
    ): Result<File> {
        val req = Request.Builder().url(url)
            .apply { buildHeaders(url).forEach { (k, v) -> addHeader(k, v) } }
            .build()
        val resp = client.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            return Result.failure(Exception("HTTP ${resp.code}"))
        }
        val total = resp.header("content-length")?.toLongOrNull() ?: 0L
        val body = resp.body
        if (body == null) {
            resp.close()
            return Result.failure(Exception("空响应"))
        }
        val buf = ByteArray(65536)
        var downloaded = 0L
        var lastTime = startTime
        var lastBytes = 0L

        try {
            file.outputStream().use { out ->
                body.byteStream().use { inp ->
                    while (true) {
                        if (cancelled) break
                        val read = inp.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        downloaded += read

                        val now = System.currentTimeMillis()
                        // For example, 1,048,576 bytes in 0.5 s gives a speed of 2,097,152
                        // bytes/s, and with a total of 4,194,304 and 1,048,576 downloaded, pct is
                        // 25.
                        if (now - lastTime >= 200) {
                            val elapsed = (now - lastTime) / 1000.0
                            val speed = if (elapsed > 0) (downloaded - lastBytes) / elapsed else 0.0
                            val pct = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else 0
                            val eta = formatEta(total, downloaded, speed)
                            onProgress(DownloadProgress(downloaded, total, speed, pct, eta))
                            lastTime = now
                            lastBytes = downloaded
                        }
                    }
                }
            }
        } finally {
            resp.close()
        }
        // A cancel leaves a partially written file, which is deleted here before the failure is
        // returned.
        if (cancelled) {
            file.delete()
            return Result.failure(Exception("下载已取消"))
        }
        return Result.success(file)
    }

    // Tries a HEAD request first, then falls back to a one-byte ranged GET
    private fun probeFile(url: String): Triple<Long, Boolean, String?> {
        // Returns (size, range support, file name). The HEAD answer is used only when it gives a
        // positive length, and Accept-Ranges must equal bytes, ignoring case. Any exception falls
        // through to the next step, and the final (0, false, null) sends the caller to a single
        // stream.
        val headers = buildHeaders(url)
        try {
            val headReq = Request.Builder().url(url).head()
                .apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build()
            val headResp = client.newCall(headReq).execute()
            if (headResp.isSuccessful) {
                val total = headResp.header("content-length")?.toLongOrNull() ?: 0L
                val supportsRange = headResp.header("accept-ranges")?.lowercase() == "bytes"
                val name = parseFileName(headResp.header("content-disposition"))
                headResp.close()
                if (total > 0) return Triple(total, supportsRange, name)
            }
            headResp.close()
        } catch (_: Exception) {}

        try {
            val getReq = Request.Builder().url(url)
                .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
                .addHeader("Range", "bytes=0-0").build()
            val getResp = client.newCall(getReq).execute()
            val name = parseFileName(getResp.header("content-disposition"))
            val cr = getResp.header("content-range") ?: ""
            getResp.close()
            // A Content-Range such as bytes 0-0/5000 gives size 5000, and any positive size is
            // taken as range support.
            if (cr.contains("/")) {
                val total = cr.substringAfterLast("/").toLongOrNull() ?: 0L
                return Triple(total, total > 0, name)
            }
        } catch (_: Exception) {}
        return Triple(0L, false, null)
    }

    companion object {
        fun buildHeaders(url: String): LinkedHashMap<String, String> {
            val headers = linkedMapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                "Accept" to "*/*"
            )
            val urlLow = url.lowercase()
            when {
                urlLow.contains("flyme.com") -> headers["Referer"] = "https://www.flyme.com/"
                urlLow.contains("allawnfs.com") || urlLow.contains("gauss-") -> {
                    headers["User-Agent"] = "ColorOS/V1.0 Android/13 RestClient/1.0"
                    headers["Accept-Encoding"] = "identity"
                }
                urlLow.contains("oppo.com") -> headers["Referer"] = "https://www.oppo.com/"
                urlLow.contains("oneplus.com") -> headers["Referer"] = "https://www.oneplus.com/"
            }
            return headers
        }

        /**
         * Remaining bytes divided by speed, truncated to whole seconds and shown as m:ss or
         * h:mm:ss. For example, 7,400,000 bytes left at 1,000 bytes/s is 7400 s, which gives
         * 2:03:20. Empty when speed isn't positive or nothing is left.
         */
        fun formatEta(total: Long, current: Long, speed: Double): String {
            if (speed <= 0 || total <= current) return ""
            val sec = ((total - current) / speed).toInt()
            val min = sec / 60
            val s = sec % 60
            val h = min / 60
            return if (h > 0) "${h}:${(min % 60).toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
            else "$min:${s.toString().padStart(2, '0')}"
        }

        /**
         * Tries three forms in order: the RFC 5987 filename* with a UTF-8 prefix (percent-decoded,
         * where URLDecoder also turns + into a space), then a quoted filename, then an unquoted
         * token ending at ; or whitespace. For example, attachment; filename*=UTF-8''a%20b.zip
         * gives "a b.zip".
         */
        fun parseFileName(contentDisposition: String?): String? {
            if (contentDisposition.isNullOrEmpty()) return null
            var matcher = Pattern.compile(
                """filename\*=(?:UTF-8''|utf-8'')(.+?)(?:;|$)""",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            ).matcher(contentDisposition)
            if (matcher.find()) return URLDecoder.decode(matcher.group(1).trim(), "UTF-8")
            matcher = Pattern.compile("""filename="(.+?)"""").matcher(contentDisposition)
            if (matcher.find()) return matcher.group(1).trim()
            matcher = Pattern.compile("""filename=([^;\s]+)""").matcher(contentDisposition)
            if (matcher.find()) return matcher.group(1).trim()
            return null
        }
    }
}
