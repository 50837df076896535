/*
 * Reads update payloads from a local file, a local ZIP or an HTTP(S) URL, lists their partitions,
 * and writes selected partitions as ".img" files. Each payload is a 24-byte header starting with
 * "CrAU", then a manifest and operation data. For URLs, byte ranges come through fetchRange, which
 * retries. If the last 64 KiB of a remote file hold a ZIP end-of-central-directory signature,
 * locateZipPayload walks the ZIP records to find where the stored payload.bin bytes begin, and
 * every later offset is added to that start. The manifest goes to ProtoDecoder, whose partitions
 * and block size drive applyOperation. applyOperation seeks into a RandomAccessFile image and
 * writes raw, zeroed or decompressed blocks, while progress goes to the caller's callback as a
 * percentage and a message.
 */
package unnamed

import com.github.luben.zstd.Zstd
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.tukaani.xz.XZInputStream
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * Holds one HTTP client and the writtenImages list, so one instance should not run two
 * extractPayload calls at once: the second call's clear would wipe the first call's list.
 */
class PayloadExtractor {
    /** The image files that the last extractPayload call wrote, in the order written. */
    val writtenImages = ArrayList<String>()

    /**
     * Every HEAD and Range request from this instance goes through this one client; the 120-second
     * read timeout applies to each read of a response body, including whole-partition downloads.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Issues a HEAD request and returns the Content-Length header; a missing or non-numeric header
     * yields 0 rather than an error, while a non-2xx status throws IOException.
     */
    fun getContentLength(url: String): Long {
        val resp = client.newCall(buildRequest(url).head().build()).execute()
        resp.use { if (!it.isSuccessful) throw IOException("HTTP ${it.code}"); return it.header("Content-Length")?.toLongOrNull() ?: 0 }
    }

    // =================== 分区列表 ===================
    fun listPartitions(source: String, onProgress: ProgressCallback): ArrayList<String> {
        onProgress.invoke(10, "$source")
        // Only the URL scheme decides between the remote path and the local path; any other string
        // is treated as a file path.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            val size = getContentLength(source)
            onProgress.invoke(15, "远程文件大小: ${size / 1024 / 1024}")
            var payloadOffset = 0L
            // Peeks at the last 64 KiB (or the whole file if it is smaller) to detect a ZIP
            // end-of-central-directory signature before reading the central directory itself.
            val peek = fetchRange(source, maxOf(0, size - 65536), size - 1)
            if (indexOf(peek, byteArrayOf(0x50, 0x4B, 0x05, 0x06)) >= 0) {
                onProgress.invoke(20, "检测到ZIP格式，定位payload.bin...")
                val loc = locateZipPayload(source, size)
                payloadOffset = loc.dataStart
            }
            onProgress.invoke(30, "")
            // Fetches the 24-byte header plus 1 MiB from the payload start, so listing succeeds
            // only when the manifest fits in that window; listPartitionNames throws otherwise.
            val data = fetchRange(source, payloadOffset, payloadOffset + 24 + 1048576 - 1)
            return listPartitionNames(data, onProgress)
        } else {
            val file = File(source)
            if (!file.exists()) throw FileNotFoundException("$source")
            // A ".zip" suffix, in any case, selects ZipFile; otherwise zip is null and use still
            // closes nothing, while the plain file stream is closed by the inner use.
            val zip = if (source.endsWith(".zip", true)) ZipFile(file) else null
            zip.use {
                val inputStream: InputStream = if (zip != null) {
                    val entry = zip.getEntry("payload.bin") ?: throw IllegalStateException("")
                    zip.getInputStream(entry)
                } else {
                    file.inputStream()
                }
                inputStream.use { stream ->
                    val buf = ByteArray(1048600)
                    var totalRead = 0
                    // A single read may return fewer bytes than asked, so reading repeats until
                    // the buffer is full or the stream ends. The buffer holds 1,048,600 bytes,
                    // which is 1 MiB plus the 24-byte header.
                    while (totalRead < buf.size) {
                        val n = stream.read(buf, totalRead, buf.size - totalRead)
                        if (n <= 0) break
                        totalRead += n
                    }
                    // Only the bytes actually read are passed on, so a payload shorter than the
                    // buffer reaches the header checks with its true length.
                    return listPartitionNames(buf.copyOf(totalRead), onProgress)
                }
            }
        }
    }

    // =================== ZIP 定位 ===================
    fun locateZipPayload(url: String, fileSize: Long): PayloadLocation {
        // Finds the absolute offset and size of the stored payload.bin data inside a remote ZIP
        // using only range requests: first the EOCD record, then the ZIP64 records if needed, then
        // the central directory, then the local file header.
        val eocdStart = maxOf(0, fileSize - 65536)
        val eocdData = fetchRange(url, eocdStart, fileSize - 1)
        val eocdMagic = byteArrayOf(0x50, 0x4B, 0x05, 0x06)
        var eocdPos = -1
        // Scans backwards so the last EOCD signature in the window wins; a window shorter than
        // four bytes yields an empty range and the lookup fails.
        for (i in eocdData.size - 4 downTo 0) {
            if (eocdData[i] == eocdMagic[0] && eocdData[i+1] == eocdMagic[1] &&
                eocdData[i+2] == eocdMagic[2] && eocdData[i+3] == eocdMagic[3]) { eocdPos = i; break }
        }
        if (eocdPos == -1) throw IllegalStateException("")

        val eocd = eocdData.copyOfRange(eocdPos, eocdPos + 22)
        var cdEntriesTotal = readUInt32LE(eocd, 12)
        var cdDirOffset = readUInt32LE(eocd, 16)

        // A value of 0xFFFFFFFF in either field means the real value lives in the ZIP64
        // end-of-central-directory record, reached through the ZIP64 locator.
        if (cdEntriesTotal == 0xFFFFFFFFL || cdDirOffset == 0xFFFFFFFFL) {
            val zip64LocatorMagic = byteArrayOf(0x50, 0x4B, 0x06, 0x07)
            var zip64LocatorPos = -1
            for (i in eocdData.size - 4 downTo 0) {
                if (eocdData[i] == zip64LocatorMagic[0] && eocdData[i+1] == zip64LocatorMagic[1] &&
                    eocdData[i+2] == zip64LocatorMagic[2] && eocdData[i+3] == zip64LocatorMagic[3]) {
                    zip64LocatorPos = i; break
                }
            }
            if (zip64LocatorPos == -1) throw IllegalStateException("无效的ZIP64: 未找到EOCD Locator")
            // The locator stores the absolute 8-byte offset of the ZIP64 EOCD record at its offset
            // 8; 56 bytes are then fetched, enough to reach the fields at 40 and 48.
            val zip64EocdOffset = readUInt64LE(eocdData, zip64LocatorPos + 8)
            val zip64EocdData = fetchRange(url, zip64EocdOffset, zip64EocdOffset + 55)
            val zip64Magic = byteArrayOf(0x50, 0x4B, 0x06, 0x06)
            if (zip64EocdData[0] != zip64Magic[0] || zip64EocdData[1] != zip64Magic[1] ||
                zip64EocdData[2] != zip64Magic[2] || zip64EocdData[3] != zip64Magic[3]) {
                throw IllegalStateException("")
            }
            // In the ZIP64 record, offset 40 is the 8-byte central directory size and 48 its
            // offset, replacing the 32-bit values read earlier.
            cdEntriesTotal = readUInt64LE(zip64EocdData, 40)
            cdDirOffset = readUInt64LE(zip64EocdData, 48)
        }

        val cdData = fetchRange(url, cdDirOffset, cdDirOffset + cdEntriesTotal - 1)
        val entryMagic = byteArrayOf(0x50, 0x4B, 0x01, 0x02)
        var pos = 0
        var result: PayloadLocation? = null
        // Walks central directory entries one after another; the loop ends at the first bytes that
        // are not an entry signature, or once payload.bin is found.
        while (pos < cdData.size && pos + 4 <= cdData.size) {
            if (cdData[pos] == entryMagic[0] && cdData[pos+1] == entryMagic[1] &&
                cdData[pos+2] == entryMagic[2] && cdData[pos+3] == entryMagic[3]) {
                val compressionMethod = readUInt16LE(cdData, pos + 10)
                val compressedSize = readUInt32LE(cdData, pos + 20)
                val uncompressedSize = readUInt32LE(cdData, pos + 24)
                // Fixed central-header offsets: 10 method, 20 compressed size, 24 uncompressed
                // size, 28/30/32 name, extra and comment lengths, 42 local header offset, 46 the
                // name itself.
                val nameLen = readUInt16LE(cdData, pos + 28).toInt()
                val extraLen = readUInt16LE(cdData, pos + 30).toInt()
                val commentLen = readUInt16LE(cdData, pos + 32).toInt()
                val localHeaderOffset = readUInt32LE(cdData, pos + 42)
                val fileName = String(cdData, pos + 46, nameLen, Charsets.UTF_8)

                // 处理 ZIP64 Extended Information Extra Field
                var actualPayloadOffset = localHeaderOffset
                var actualPayloadSize = uncompressedSize
                // The extra field is parsed only when some 32-bit field holds the 0xFFFFFFFF
                // marker. This matters for entries over 4 GiB or located beyond that point.
                if (extraLen > 0 && (compressedSize == 0xFFFFFFFFL || uncompressedSize == 0xFFFFFFFFL || localHeaderOffset == 0xFFFFFFFFL)) {
                    val extraData = cdData.copyOfRange(pos + 46 + nameLen, pos + 46 + nameLen + extraLen)
                    var extraPos = 0
                    while (extraPos < extraData.size - 4) {
                        val headerId = readUInt16LE(extraData, extraPos).toInt()
                        val dataSize = readUInt16LE(extraData, extraPos + 2).toInt()
                        if (headerId == 0x0001) { // ZIP64 Extended Information
                            var extraDataPos = 0
                            // ZIP64 values appear only for the fields that were 0xFFFFFFFF, in the
                            // order uncompressed size, compressed size, header offset. For
                            // example, if only the offset is marked, it is read at extraPos + 4.
                            if (actualPayloadSize == 0xFFFFFFFFL && dataSize >= 8) {
                                actualPayloadSize = readUInt64LE(extraData, extraPos + 4 + extraDataPos)
                                extraDataPos += 8
                            }
                            if (compressedSize == 0xFFFFFFFFL && extraDataPos + 8 <= dataSize) {
                                readUInt64LE(extraData, extraPos + 4 + extraDataPos)
                                extraDataPos += 8
                            }
                            if (localHeaderOffset == 0xFFFFFFFFL && extraDataPos + 8 <= dataSize) {
                                actualPayloadOffset = readUInt64LE(extraData, extraPos + 4 + extraDataPos)
                            }
                            break
                        }
                        extraPos += 4 + dataSize
                    }
                }

                if (fileName == "payload.bin") {
                    // Only a stored entry (method 0) is accepted, because later range reads use
                    // the raw bytes of payload.bin directly as payload data.
                    if (compressionMethod.toInt() != 0) throw IllegalStateException("payload.bin 使用了压缩(方法=$compressionMethod)，不支持远程提取")
                    result = PayloadLocation(actualPayloadOffset, actualPayloadSize)
                    break
                }
                // Advances past the 46-byte fixed header plus name, extra and comment; for
                // example, nameLen 11, extraLen 20 and commentLen 0 move pos by 77.
                pos += 46 + nameLen + extraLen + commentLen
            } else { break }
        }
        if (result == null) throw IllegalStateException("")

        // 从本地文件头获取实际数据偏移
        val localHeader = fetchRange(url, result.dataStart, result.dataStart + 29)
        // The local file header is read separately because its extra field length can differ from
        // the one in the central directory.
        val localMagic = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
        if (localHeader[0] != localMagic[0] || localHeader[1] != localMagic[1] ||
            localHeader[2] != localMagic[2] || localHeader[3] != localMagic[3])
            throw IllegalStateException("无效的ZIP本地文件头")

        val firstNameLen = readUInt16LE(localHeader, 26).toInt()
        val firstExtraLen = readUInt16LE(localHeader, 28).toInt()
        // Data starts after the 30-byte local header, its name and its extra field; for example, a
        // header at 1000 with name length 11 and extra length 20 gives 1061.
        return PayloadLocation(result.dataStart + 30 + firstNameLen + firstExtraLen, result.payloadSize)
    }

    // =================== 核心提取 ===================
    fun extractPayload(source: String, outputDir: File, targetPartitions: List<String>?, onProgress: ProgressCallback): Boolean {
        // Returns true only after images were written. It returns false when no partition matches
        // targetPartitions and for local ZIP input, and it throws on bad headers or I/O errors.
        val isRemote = source.startsWith("http://") || source.startsWith("https://")
        onProgress.invoke(5, "$source")
        outputDir.mkdirs()
        // Cleared before anything else, so after the call the list describes this call only,
        // including a file whose write later failed.
        writtenImages.clear()

        val payloadData: ByteArray
        var payloadOffset = 0L
        var payloadSize: Long = 0

        // Without a ZIP, payloadSize stays the whole remote file size and payloadOffset stays 0.
        if (isRemote) {
            val fileSize = getContentLength(source)
            payloadSize = fileSize
            onProgress.invoke(8, "远程文件大小: ${fileSize / 1024 / 1024}")
            val peek = fetchRange(source, maxOf(0, fileSize - 65536), fileSize - 1)
            if (indexOf(peek, byteArrayOf(0x50, 0x4B, 0x05, 0x06)) >= 0) {
                onProgress.invoke(10, "检测到ZIP格式，定位payload.bin...")
                val loc = locateZipPayload(source, fileSize)
                payloadOffset = loc.dataStart
                payloadSize = loc.payloadSize
            }
            onProgress.invoke(12, "")
            // Fetches at most the first 8 MiB of the payload; for a 3 GiB payload that is bytes 0
            // to 8,388,607 after payloadOffset. The manifest is fetched separately when it does
            // not fit.
            payloadData = fetchRange(source, payloadOffset, payloadOffset + minOf(8388608, payloadSize) - 1)
        } else {
            val file = File(source)
            if (!file.exists()) throw FileNotFoundException("$source")
            // 本地文件：从zip或直接读取
            if (source.endsWith(".zip", true)) {
                onProgress.invoke(10, "")
                // For a local ZIP, only the header and manifest are parsed and a partition count
                // is reported; no image is written and the method returns false.
                ZipFile(file).use { zip ->
                    val entry = zip.getEntry("payload.bin") ?: throw IllegalStateException("")
                    onProgress.invoke(12, "定位payload.bin...")
                    val stream = zip.getInputStream(entry)
                    val bis = BufferedInputStream(stream, 8388608)
                    val header = ByteArray(24)
                    bis.read(header)
                    val magic = String(header, 0, 4, Charsets.US_ASCII)
                    if (magic != "CrAU") throw IllegalStateException("无效的payload: magic=$magic")
                    // Header layout as read here: bytes 12 to 19 are the big-endian manifest size,
                    // and bytes 20 to 23 are the signature size (see readSignatureSize).
                    val manifestSize = readUInt64BE(header, 12).toInt()
                    val sigSize = readSignatureSize(header).toInt()
                    val manifestBytes = ByteArray(manifestSize)
                    var totalRead = 0
                    while (totalRead < manifestSize) {
                        val n = bis.read(manifestBytes, totalRead, manifestSize - totalRead)
                        if (n <= 0) break
                        totalRead += n
                    }
                    // Skipping the signature leaves the stream at the start of operation data,
                    // though nothing is read from it afterwards on this path.
                    bis.skip(sigSize.toLong())

                    val dec = ProtoDecoder()
                    dec.parseManifest(manifestBytes)
                    var parts = dec.partitions
                    if (targetPartitions != null && targetPartitions.isNotEmpty()) {
                        parts = ArrayList(parts.filter { targetPartitions.contains(it.partitionName) })
                    }
                    onProgress.invoke(20, "${parts.size}")
                    // 本地ZIP只解析分区列表，提取需先解压出payload.bin
                    onProgress.invoke(100, "本地ZIP提取需要使用解压后的payload.bin")
                    return false
                }
            } else {
                // 直接读取payload.bin
                RandomAccessFile(file, "r").use { raf ->
                    val header = ByteArray(24)
                    // readFully throws EOFException on a file shorter than the header or the
                    // manifest, instead of leaving a partly filled array.
                    raf.readFully(header)
                    val magic = String(header, 0, 4, Charsets.US_ASCII)
                    if (magic != "CrAU") throw IllegalStateException("无效的payload: magic=$magic")
                    val manifestSize = readUInt64BE(header, 12).toInt()
                    val sigSize = readSignatureSize(header).toInt()
                    onProgress.invoke(15, "解析manifest ($manifestSize")
                    val manifestBytes = ByteArray(manifestSize)
                    raf.readFully(manifestBytes)
                    raf.skipBytes(sigSize)
                    // Operation offsets in the manifest are relative to this point, which is right
                    // after the header, manifest and signature.
                    val dataOffset = raf.filePointer

                    val dec = ProtoDecoder()
                    dec.parseManifest(manifestBytes)
                    var parts = dec.partitions
                    if (targetPartitions != null && targetPartitions.isNotEmpty()) {
                        parts = ArrayList(parts.filter { targetPartitions.contains(it.partitionName) })
                    }
                    if (parts.isEmpty()) { onProgress.invoke(100, "未找到可提取的分区"); return false }
                    onProgress.invoke(20, "${parts.size}")

                    var current = 0
                    for (part in parts) {
                        current++
                        val partName = part.partitionName
                        val outFile = partitionOutputFile(outputDir, partName)
                        // Splits 20 to 100 percent evenly among partitions; with 3 partitions the
                        // second starts at 20 + 80/3 = 46 and spans 26, with integer division
                        // dropping remainders.
                        val progBase = 20 + (current - 1) * 80 / parts.size
                        val progRange = 80 / parts.size
                        writtenImages.add(outFile.name)
                        // Mode "rw" creates the image if absent. Truncating to zero keeps bytes
                        // from a longer earlier image from surviving past what the operations
                        // write.
                        RandomAccessFile(outFile, "rw").use { out ->
                            // An image left by an earlier extraction is cut off first
                            out.setLength(0)
                            var opCount = 0
                            for (op in part.operations) {
                                opCount++
                                raf.seek(dataOffset + op.dataOffset)
                                // The whole operation blob is loaded into memory, so one large
                                // operation needs a heap array of its full length, limited to Int
                                // range by toInt.
                                val opData = ByteArray(op.dataLength.toInt())
                                raf.readFully(opData)
                                applyOperation(op, opData, out, dec.blockSize)
                                val opPct = opCount * 100 / part.operations.size
                                // Reports only when the integer percentage is a multiple of 5;
                                // with 3 operations the values are 33, 66 and 100, so only the
                                // last is reported.
                                if (opPct % 5 == 0)  // 每5%报告一次
                                    onProgress.invoke(opPct * progRange / 100 + progBase, "$partName [$opPct%]")
                            }
                        }
                        onProgress.invoke(progBase + progRange, "$partName")
                    }
                    onProgress.invoke(100, "所有分区提取完成!")
                    return true
                }
            }
        }

        // === 远程模式处理 ===
        if (payloadData.size < 24) throw IllegalStateException("")
        // The same header checks as the local path, applied to the prefetched bytes; this path
        // does not check the version field that listPartitionNames requires to be 2.
        val magic = String(payloadData, 0, 4, Charsets.US_ASCII)
        if (magic != "CrAU") throw IllegalStateException("无效的payload: magic=$magic")
        val manifestSize = readUInt64BE(payloadData, 12).toInt()
        val sigSize = readSignatureSize(payloadData).toInt()
        onProgress.invoke(15, "解析manifest ($manifestSize")
        val manifestBytes: ByteArray
        // Uses the prefetched bytes when the manifest fits after the 24-byte header, otherwise
        // issues one more range request for exactly manifestSize bytes.
        if (24 + manifestSize <= payloadData.size) {
            manifestBytes = payloadData.copyOfRange(24, 24 + manifestSize)
        } else {
            manifestBytes = fetchRange(source, payloadOffset + 24, payloadOffset + 24 + manifestSize - 1)
        }
        val dec = ProtoDecoder()
        dec.parseManifest(manifestBytes)
        // Operation data begins after header, manifest and signature, measured from payloadOffset;
        // for example, manifestSize 100,000 and sigSize 267 give 100,291.
        val dataBaseOffset = 24L + manifestSize + sigSize
        val blockSize = dec.blockSize
        val parts = dec.partitions
        onProgress.invoke(18, "${parts.size}${blockSize}")
        // 首个分区无操作但带有大小信息时，按大小依次累加出各分区在数据区中的偏移
        val packedBackToBack = parts.isNotEmpty() && parts.first().let { p->
            p.operations.isEmpty() && p.oldInfo != null && p.oldInfo!!.size > 0
        }
        // Filled only in the back-to-back case. It maps each partition with a positive oldInfo
        // size to a running offset, so sizes 10 and 20 give offsets 0 and 10, and partitions
        // without a size add nothing.
        val partitionOffsets = LinkedHashMap<String, Long>()
        if (packedBackToBack) {
            onProgress.invoke(19, "")
            var offset = 0L
            for (part in parts) {
                if (part.oldInfo != null && part.oldInfo!!.size > 0) {
                    partitionOffsets[part.partitionName] = offset
                    offset += part.oldInfo!!.size
                }
            }
        }

        // 选择要提取的分区
        val toExtract = if (targetPartitions != null && targetPartitions.isNotEmpty()) {
            parts.filter { targetPartitions.contains(it.partitionName) }
        } else {
            parts
        }

        if (toExtract.isEmpty()) { onProgress.invoke(100, "未找到可提取的分区"); return false }
        onProgress.invoke(20, "${toExtract.size}")

        var current = 0
        for (part in toExtract) {
            current++
            val partName = part.partitionName
            val outFile = partitionOutputFile(outputDir, partName)
            val hasOps = part.operations.isNotEmpty()
            val hasOld = part.oldInfo != null && part.oldInfo!!.size > 0
            val progBase = 20 + (current - 1) * 80 / toExtract.size
            val progRange = 80 / toExtract.size
            onProgress.invoke(progBase, "$partName...")

            // The whole-partition download is used only for a partition without operations when
            // the first partition also had none; otherwise partitions with operations are rebuilt
            // operation by operation.
            if (!hasOps && hasOld && packedBackToBack) {
                // 单次范围请求下载整个分区数据
                val partOffset = partitionOffsets[partName] ?: continue
                val partSize = part.oldInfo!!.size
                // Absolute byte range inside the remote file: ZIP data start, then the data area
                // start, then the partition's running offset.
                val start = payloadOffset + dataBaseOffset + partOffset
                val end = start + partSize - 1
                onProgress.invoke(progBase, "$partName (${partSize / 1024 / 1024}")

                // 下载时实时报告进度
                val reporter = ProgressReporter(progBase, progRange, onProgress, partName)
                val total = end - start + 1
                val req = buildRequest(source).header("Range", "bytes=$start-$end").build()
                // Streams the response body straight to the image in 1 MiB reads instead of
                // buffering the partition in memory as fetchRange would.
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful && resp.code != 206) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("")
                    val bodySource = body.source()
                    var lastP = -1
                    var downloaded = 0L
                    writtenImages.add(outFile.name)
                    FileOutputStream(outFile).use { fos ->
                        val buf = ByteArray(1048576)
                        var n: Int
                        while (bodySource.read(buf).also{n=it}>0) {
                            fos.write(buf, 0, n)
                            downloaded += n
                            // The percentage is based on the requested range length, and the
                            // reporter is called only when the whole percentage changes, at most
                            // about 101 times.
                            val p = (downloaded * 100 / total).toInt()
                            if (p != lastP) { reporter.invoke(p); lastP = p }
                        }
                    }
                }
            } else if (hasOps) {
                // 逐操作范围请求处理
                writtenImages.add(outFile.name)
                RandomAccessFile(outFile, "rw").use { out ->
                    out.setLength(0)
                    var opCount = 0
                    for (op in part.operations) {
                        opCount++
                        val opDataStart = payloadOffset + dataBaseOffset + op.dataOffset
                        // Operations without data, such as zero fills, skip the network request
                        // and get an empty array.
                        val opData = if (op.dataLength <= 0) {
                            ByteArray(0)
                        } else {
                            fetchRange(source, opDataStart, opDataStart + op.dataLength - 1)
                        }
                        applyOperation(op, opData, out, blockSize)
                        // Same multiple-of-5 reporting rule as the local loop, mapped into this
                        // partition's share of 20 to 100 percent.
                        val opPct = opCount * 100 / part.operations.size
                        if (opPct % 5 == 0)  // 每5%报告一次
                            onProgress.invoke(progBase + opPct * progRange / 100, "$partName ($opCount/${part.operations.size}) [$opPct%]")
                    }
                }
            }
            // Reads the size from disk after writing; a partition that took neither branch was
            // never created, so its length reads as 0.
            val sizeMB = outFile.length() / 1024.0 / 1024.0
            onProgress.invoke(progBase + progRange, String.format("$partName", sizeMB))
        }

        onProgress.invoke(100, "所有分区提取完成!")
        return true
    }

    // 分区镜像文件只能位于输出目录内
    private fun partitionOutputFile(outputDir: File, partName: String): File {
        // Builds "<name>.img" and rejects names whose result is not a bare file name. For example,
        // "../boot" gives "../boot.img", whose name "boot.img" differs, so it throws, and a NUL
        // character also throws.
        val fileName = "$partName.img"
        if (File(fileName).name != fileName || partName.indexOf('\u0000') >= 0) {
            throw IllegalStateException("无效的分区名: $partName")
        }
        return File(outputDir, fileName)
    }

    // =================== 操作处理 ===================
    companion object {
        // 按下载源域名设置请求头
        fun buildRequest(url: String): Request.Builder {
            // Chooses request headers by matching substrings of the lowercased URL. The first
            // matching branch wins, so the order of the checks decides which headers a URL gets.
            val builder = Request.Builder().url(url)
            val lowered = url.lowercase()
            if (lowered.contains("allawnfs.com") || lowered.contains("allawnos.com") || lowered.contains("gauss-")) {
                builder.header("User-Agent", "ColorOS/V1.0 Android/13 RestClient/1.0")
                builder.header("Accept-Encoding", "identity")
            } else if (lowered.contains("flyme.com")) {
                builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                builder.header("Referer", "https://www.flyme.com/")
            } else if (lowered.contains("")) {
                builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                builder.header("Referer", "https://www.oppo.com/")
            } else {
                builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            }
            return builder
        }

        // Bzip2压缩：流式解压写入文件
        fun decompressBzip2ToFile(data: ByteArray, outFile: RandomAccessFile) {
            try {
                // The stream is built reflectively. Any failure while building or reading it,
                // including corrupt data, is rethrown as IOException with the cause kept.
                val inputStream = BZip2CompressorInputStream::class.java.getConstructor(InputStream::class.java).newInstance(ByteArrayInputStream(data))
                val buf = ByteArray(65536)
                var n: Int
                while (inputStream.read(buf).also{n=it}>0) outFile.write(buf, 0, n)
                inputStream.close()
            } catch(e: Exception) { throw IOException("${e.message}", e) }
        }

        /**
         * Decompresses at the file's current position, so the caller must seek to the destination
         * block first; both streams are closed even on failure.
         */
        fun decompressXzToFile(data: ByteArray, outFile: RandomAccessFile) {
            ByteArrayInputStream(data).use { bais ->
                XZInputStream(bais).use { xzStream ->
                    val buf = ByteArray(65536)
                    var n: Int
                    while (xzStream.read(buf).also{n=it}>0) outFile.write(buf, 0, n)
                }
            }
        }

        // Zstd压缩：通过反射调用 Zstd.decompress
        fun decompressZstd(data: ByteArray, outputSize: Long): ByteArray {
            try {
                // Looks up the decompress(byte[], int) overload at run time and invokes it
                // statically; the int argument is the output capacity.
                val method = Zstd::class.java.getMethod("decompress", ByteArray::class.java, Int::class.java)
                // 解压缓冲区为目标块的总大小
                val capacity = Math.toIntExact(outputSize)
                return method.invoke(null, data, capacity) as ByteArray
            } catch(e: Exception) { throw IOException("${e.message}", e) }
        }

        fun indexOf(data: ByteArray, pattern: ByteArray): Int {
            // Naive forward scan returning the first match; when data is shorter than pattern the
            // range is empty and -1 is returned.
            for (i in 0..(data.size - pattern.size)) {
                if ((0 until pattern.size).all { data[i+it] == pattern[it] }) return i
            }
            return -1
        }

        /**
         * Validates the header, then decodes only the manifest, and returns partition names in
         * manifest order; the data must contain the full manifest after the 24-byte header.
         */
        fun listPartitionNames(data: ByteArray, onProgress: ProgressCallback): ArrayList<String> {
            if (data.size < 24) throw IllegalStateException("")
            val magic = String(data, 0, 4, Charsets.US_ASCII)
            if (magic != "CrAU") throw IllegalStateException("$magic")
            val version = readUInt64BE(data, 4)
            // Version is the big-endian 8-byte field at offset 4; anything other than 2 is
            // rejected before the manifest is read.
            if (version != 2L) throw IllegalStateException("不支持的版本: $version")
            val manifestSize = readUInt64BE(data, 12).toInt()
            onProgress.invoke(50, "解析manifest ($manifestSize")
            // Fails clearly when the prefetched window is too small rather than letting
            // copyOfRange throw.
            if (24 + manifestSize > data.size) throw IllegalStateException("数据不足以读取manifest")
            val manifestBytes = data.copyOfRange(24, 24 + manifestSize)
            val dec = ProtoDecoder()
            dec.parseManifest(manifestBytes)
            val parts = dec.partitions
            onProgress.invoke(100, "${parts.size}")
            val out = ArrayList<String>(parts.size)
            for (p in parts) out.add(p.partitionName)
            return out
        }

        /**
         * Writes one operation's result into the image by seeking to destination block times block
         * size. An operation with no destination extents, or of any type not listed here, writes
         * nothing.
         */
        fun applyOperation(op: InstallOperation, data: ByteArray, output: RandomAccessFile, blockSize: Int) {
            if (op.dstExtents.isEmpty()) return
            // For raw and compressed types, output is written contiguously from the first extent's
            // start block; only type 6 visits every extent.
            val blockStart = op.dstExtents[0].startBlock
            val blockSizeL = blockSize.toLong()
            try {
                when (op.type) {
                    0 -> {
                        // 原始数据
                        output.seek(blockStart * blockSizeL)
                        output.write(data)
                    }
                    1 -> {
                        // Bzip2压缩
                        output.seek(blockStart * blockSizeL)
                        decompressBzip2ToFile(data, output)
                    }
                    // Zero fill writes numBlocks × blockSize zeros per extent in 1 MiB pieces; 300
                    // blocks of 4096 bytes are 1,228,800 bytes, written as 1,048,576 then 180,224.
                    6 -> {
                        // 写零
                        val zeroBuf = ByteArray(1048576)
                        for (ext in op.dstExtents) {
                            output.seek(ext.startBlock * blockSizeL)
                            var remaining = ext.numBlocks * blockSizeL
                            while (remaining > 0) {
                                val chunk = minOf(remaining, zeroBuf.size.toLong()).toInt()
                                output.write(zeroBuf, 0, chunk)
                                remaining -= chunk
                            }
                        }
                    }
                    14 -> {
                        // Zstd压缩 (type=14)
                        val decompressed = decompressZstd(data, op.dstExtents.sumOf { it.numBlocks } * blockSizeL)
                        output.seek(blockStart * blockSizeL)
                        output.write(decompressed)
                    }
                    8 -> {
                        // XZ压缩
                        output.seek(blockStart * blockSizeL)
                        decompressXzToFile(data, output)
                    }
                }
            } catch(e: OutOfMemoryError) {
                // The OutOfMemoryError is rethrown as IOException carrying the operation type and
                // input size.
                System.gc()
                throw IOException("${op.type}, dataSize=${data.size})", e)
            } catch(e: Exception) {
                throw IOException("操作处理失败(type=${op.type}): ${e.message}", e)
            }
        }

        // =================== 数据读取工具 ===================
        fun readSignatureSize(data: ByteArray): Long {
            // Reads bytes 20 to 23 as a big-endian int and masks to unsigned, so 0xFFFFFFFF
            // becomes 4294967295 rather than -1.
            val bb = ByteBuffer.wrap(data, 20, 4); bb.order(ByteOrder.BIG_ENDIAN); return bb.int.toLong() and 0xFFFFFFFFL
        }

        /**
         * 8-byte readers return signed Long, so a value of 2^63 or more comes back negative; fewer
         * than 8 bytes after offset throws.
         */
        fun readUInt64BE(data: ByteArray, offset: Int): Long = ByteBuffer.wrap(data, offset, 8).order(ByteOrder.BIG_ENDIAN).long
        fun readUInt64LE(data: ByteArray, offset: Int): Long = ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long
        /**
         * Returns Long so unsigned 32-bit values such as the ZIP 0xFFFFFFFF marker compare equal
         * to 0xFFFFFFFFL.
         */
        fun readUInt32LE(data: ByteArray, offset: Int): Long = ((data[offset].toLong() and 0xFF) or
            ((data[offset+1].toLong() and 0xFF) shl 8) or
            ((data[offset+2].toLong() and 0xFF) shl 16) or
            ((data[offset+3].toLong() and 0xFF) shl 24))
        fun readUInt16LE(data: ByteArray, offset: Int): Long = ((data[offset].toInt() and 0xFF) or
            ((data[offset+1].toInt() and 0xFF) shl 8)).toLong()
    }

    // =================== HTTP Range 请求 ===================
    fun fetchRange(url: String, from: Long, to: Long): ByteArray {
        // Fetches the inclusive byte range from to to into memory. The request is built once and
        // reused for every attempt.
        val req = buildRequest(url).header("Range", "bytes=$from-$to").build()
        val maxRetries = 3
        var lastException: Exception? = null
        // Makes up to three attempts, sleeping 2 seconds after the first failure and 4 after the
        // second; any exception, including HTTP errors, triggers a retry.
        for (retry in 0 until maxRetries) {
            try {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful && resp.code != 206) throw IOException("HTTP ${resp.code}")
                    // A response with no body yields an empty array, not an error, so callers'
                    // length checks must handle it.
                    val body = resp.body ?: return ByteArray(0)
                    return body.bytes()
                }
            } catch(e: Exception) {
                lastException = e
                if (retry < maxRetries - 1) Thread.sleep(2000L * (retry + 1))
            }
        }
        // After the last failed attempt, throws an IOException whose message is the last
        // exception's text; the cause object itself is not attached.
        throw IOException("$lastException")
    }
}
