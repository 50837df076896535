/*
 * Stand-in for the OTA file hosts the cloud extract tab reads from; not a real host. At start it
 * builds a few small partition images of its own, an A/B payload.bin from them (CrAU version 2, a
 * hand-written protobuf manifest, REPLACE, REPLACE_BZ, REPLACE_XZ, ZERO and REPLACE_ZSTD
 * operations), a ROM zip holding that payload.bin STORED, and a text file that is no payload.
 * GET and HEAD by last path segment; "Range: bytes=a-b" answers 206 with those bytes, clamped at
 * the end of the file.
 */
package stubs;

import com.github.luben.zstd.Zstd;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PayloadRoutes implements StubServer.Route {
    public static final String ZIP_NAME = "ota_full.zip";
    public static final String PAYLOAD_NAME = "payload.bin";
    public static final String TEXT_NAME = "release_notes.txt";
    public static final int BLOCK_SIZE = 4096;

    /** Partition name to the operation type its data blocks use; block 1 of each image is zero (ZERO). */
    public static final Map<String, Integer> OP_TYPES = new LinkedHashMap<>();
    static {
        OP_TYPES.put("boot", 0);     // REPLACE
        OP_TYPES.put("system", 1);   // REPLACE_BZ
        OP_TYPES.put("vendor", 8);   // REPLACE_XZ
        OP_TYPES.put("odm", 14);     // REPLACE_ZSTD
    }

    /** The source images the payload was built from, by partition name. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    public final byte[] payload;
    public final byte[] romZip;
    public final byte[] notPayload = "These release notes are not an OTA payload.\n".getBytes(StandardCharsets.UTF_8);

    public PayloadRoutes() {
        try {
            for (String name : OP_TYPES.keySet()) images.put(name, image(name));
            payload = buildPayload();
            romZip = buildZip(payload);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean handle(StubServer server, StubServer.Request request) throws IOException {
        if (!request.method.equals("GET") && !request.method.equals("HEAD")) return false;
        byte[] file;
        switch (request.lastSegment) {
            case ZIP_NAME: file = romZip; break;
            case PAYLOAD_NAME: file = payload; break;
            case TEXT_NAME: file = notPayload; break;
            default: return false;
        }
        String type = file == notPayload ? "text/plain" : "application/octet-stream";
        String range = request.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || request.method.equals("HEAD")) {
            StubServer.send(request.exchange, 200, type, file);
            return true;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? file.length - 1 : Math.min(Long.parseLong(m.group(2)), file.length - 1);
        if (from >= file.length || from > to) {
            request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            StubServer.send(request.exchange, 416, type, new byte[0]);
            return true;
        }
        request.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        StubServer.send(request.exchange, 206, type, Arrays.copyOfRange(file, (int) from, (int) to + 1));
        return true;
    }

    /**
     * Three blocks: text lines with random hex digits, a zero block, then plain numbered lines that
     * compress far better than ten to one.
     */
    private static byte[] image(String name) {
        byte[] img = new byte[3 * BLOCK_SIZE];
        Random random = new Random(name.hashCode());
        for (int b = 0; b < 3; b += 2) {
            StringBuilder sb = new StringBuilder();
            for (int line = 0; sb.length() < BLOCK_SIZE; line++) {
                sb.append(name).append(" block ").append(b).append(" line ").append(line).append(' ');
                for (int i = 0; i < 4 && b == 0; i++) sb.append(Long.toHexString(random.nextLong()));
                sb.append('\n');
            }
            System.arraycopy(sb.toString().getBytes(StandardCharsets.US_ASCII), 0, img, b * BLOCK_SIZE, BLOCK_SIZE);
        }
        return img;
    }

    private byte[] buildPayload() throws IOException {
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        field(manifest, 3, BLOCK_SIZE);
        for (Map.Entry<String, byte[]> e : images.entrySet()) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            field(part, 1, e.getKey().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            // Only the size goes into new_partition_info here, while payloads built by Android's
            // update tools also carry the image hash in that message (field 2).
            field(info, 1, e.getValue().length);
            field(part, 7, info.toByteArray());
            for (int b = 0; b < e.getValue().length / BLOCK_SIZE; b++) {
                byte[] raw = Arrays.copyOfRange(e.getValue(), b * BLOCK_SIZE, (b + 1) * BLOCK_SIZE);
                boolean zero = Arrays.equals(raw, new byte[BLOCK_SIZE]);
                int type = zero ? 6 : OP_TYPES.get(e.getKey());
                byte[] data = zero ? new byte[0] : compress(type, raw);
                ByteArrayOutputStream extent = new ByteArrayOutputStream();
                field(extent, 1, b);
                field(extent, 2, 1);
                ByteArrayOutputStream op = new ByteArrayOutputStream();
                field(op, 1, type);
                if (!zero) {
                    // No data_sha256_hash (field 8) is written for the operation, while Android's
                    // payload generator sets one for every operation that has data.
                    field(op, 2, blob.size());
                    field(op, 3, data.length);
                }
                field(op, 6, extent.toByteArray());
                field(part, 8, op.toByteArray());
                blob.write(data);
            }
            field(manifest, 13, part.toByteArray());
        }
        // The metadata signature slot holds 32 filler bytes, while signed Android payloads put a
        // serialized Signatures message there.
        byte[] signature = new byte[32];
        byte[] m = manifest.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(24);
        header.put("CrAU".getBytes(StandardCharsets.US_ASCII)).putLong(2).putLong(m.length).putInt(signature.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(m);
        out.write(signature);
        out.write(blob.toByteArray());
        return out.toByteArray();
    }

    private static byte[] compress(int type, byte[] raw) throws IOException {
        if (type == 0) return raw;
        if (type == 14) return Zstd.compress(raw);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = type == 1 ? new BZip2CompressorOutputStream(bytes) : new XZOutputStream(bytes, new LZMA2Options())) {
            out.write(raw);
        }
        return bytes.toByteArray();
    }

    private static byte[] buildZip(byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            // Android OTA metadata files list more keys, such as pre-device and post-build, while
            // this one holds only ota-type.
            zip.write("ota-type=AB\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            ZipEntry entry = new ZipEntry(PAYLOAD_NAME);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            entry.setCompressedSize(payload.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(payload);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            // Android's payload_properties.txt also carries FILE_HASH, METADATA_HASH and
            // METADATA_SIZE, while this one holds only FILE_SIZE.
            zip.write(("FILE_SIZE=" + payload.length + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void field(ByteArrayOutputStream out, int number, long value) {
        varint(out, (long) number << 3);
        varint(out, value);
    }

    private static void field(ByteArrayOutputStream out, int number, byte[] value) {
        varint(out, ((long) number << 3) | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }
}
