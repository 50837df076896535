/*
 * Decodes a protobuf-encoded update manifest into PartitionUpdate objects. parseManifest walks the
 * top-level fields and hands each field-13 payload to parsePartitionUpdate. That method passes
 * operation payloads to parseInstallOperation and info payloads to parsePartitionInfo, and
 * operations pass extent payloads to parseExtent. Each parser moves an offset through its own byte
 * array, reads a key, then reads either a varint or a length-prefixed slice that
 * Arrays.copyOfRange copies out. The only shared state is blockSize and partitions, which only
 * parseManifest changes; the other parsers build and return fresh objects.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Minimal protobuf wire-format decoder. Unknown fields are skipped; malformed
 * input stops decoding and returns whatever has been read so far.
 */
public final class ProtoDecoder {

    /**
     * Stays 4096 until a field-3 varint is read; the int cast keeps only the low 32 bits of that
     * varint.
     */
    public int blockSize = 4096;
    /**
     * The reference is final but the list grows with every parseManifest call, and nothing in this
     * class clears it.
     */
    public final ArrayList<PartitionUpdate> partitions = new ArrayList<PartitionUpdate>();

    /**
     * Each call appends to partitions and leaves blockSize at the last field-3 value it read, so
     * repeated calls add up.
     */
    public final void parseManifest(final byte[] data) {
        int offset = 0;
        final int length = data.length;
        while (offset < length) {
            try {
                final TagResult tag = readTag(data, offset);
                offset = tag.newPos;
                switch (tag.wireType) {
                case 0:
                    final VarintResult val = readVarint(data, offset); offset = val.newPos;
                    // A later field-3 varint in the same buffer overwrites an earlier one.
                    if (tag.fieldNumber == 3) this.blockSize = (int) val.value;
                    break;
                case 2:
                    final VarintResult len = readVarint(data, offset);
                    final int start = len.newPos;
                    // The slice spans start up to start plus the length varint. For example, a key
                    // at 0 and a length byte 0x05 at 1 give start 2 and offset 7, so bytes 2 to 6
                    // are copied. A length whose int cast is negative puts offset below start, and
                    // copyOfRange then throws, which the catch turns into a stop.
                    offset = (int) len.value + start;
                    // A field that runs past the buffer ends all decoding, but partitions already
                    // added are kept.
                    if (offset > length) return;
                    final byte[] sub = Arrays.copyOfRange(data, start, offset);
                    if (tag.fieldNumber == 13) { this.partitions.add(parsePartitionUpdate(sub)); }
                    break;
                // Fixed-width fields are skipped by byte count; an offset pushed past length
                // simply ends the while loop.
                case 5: offset += 4; break;
                case 1: offset += 8; break;
                // Wire types 3, 4, 6 and 7 end decoding at once.
                default: return;
                }
            } catch (Exception e) { break; }
        }
    }

    /**
     * Ignores every varint field. Fields 1 and 7 keep their last value, while fields 2 and 14
     * append operations in wire order. Despite being an instance method, it never touches
     * blockSize or partitions.
     */
    public final PartitionUpdate parsePartitionUpdate(final byte[] data) {
        // The name and list always start non-null. oldInfo and newInfo stay null
        // unless their fields appear.
        PartitionUpdate partition = new PartitionUpdate(); partition.partitionName = ""; partition.operations = new ArrayList<InstallOperation>();
        int offset = 0, length = data.length;
        while (offset < length) {
            try {
                TagResult tag = readTag(data, offset); offset = tag.newPos;
                switch (tag.wireType) {
                case 0: offset = readVarint(data, offset).newPos; break;
                case 2:
                    VarintResult len = readVarint(data, offset);
                    int start = len.newPos;
                    offset = (int) len.value + start;
                    if (offset > length) return partition;
                    byte[] sub = Arrays.copyOfRange(data, start, offset);
                    int fieldVal = tag.fieldNumber;
                    // The name is decoded as UTF-8 and a repeated field 1 replaces it.
                    if (fieldVal == 1) partition.partitionName = new String(sub, StandardCharsets.UTF_8);
                    else if (fieldVal == 2) partition.operations.add(parseInstallOperation(sub));
                    else if (fieldVal == 8) {
                        // Only the first all-zero field-8 record becomes oldInfo. Later
                        // ones are dropped.
                        InstallOperation op = parseInstallOperation(sub);
                        // An all-zero operation is read as a partition info record instead
                        if (op.dataOffset > 0 || op.dataLength > 0 || op.type > 0) partition.operations.add(op);
                        else if (partition.oldInfo == null) partition.oldInfo = parsePartitionInfo(sub);
                    }
                    else if (fieldVal == 14) partition.operations.add(parseInstallOperation(sub));
                    else if (fieldVal == 7) partition.newInfo = parsePartitionInfo(sub);
                    // Unlisted length-delimited fields are copied out and dropped.
                    break;
                case 5: offset += 4; break; case 1: offset += 8; break; default: return partition;
                }
            } catch (Exception e) { break; }
        }
        return partition;
    }

    /**
     * Builds one operation from its fields: type, data offset and data length come from varint
     * fields 1 to 3, and extents come from length-delimited fields 4 to 6.
     */
    public static InstallOperation parseInstallOperation(final byte[] data) {
        InstallOperation op = new InstallOperation();
        op.srcExtents = new ArrayList<Extent>(); op.dstExtents = new ArrayList<Extent>();
        int offset = 0, length = data.length;
        while (offset < length) {
            try {
                TagResult tag = readTag(data, offset); offset = tag.newPos;
                switch (tag.wireType) {
                case 0:
                    VarintResult val = readVarint(data, offset); offset = val.newPos;
                    int field = tag.fieldNumber;
                    // The type is narrowed to int, while the offset and length keep the full long.
                    if (field == 1) op.type = (int) val.value;
                    else if (field == 2) op.dataOffset = val.value;
                    else if (field == 3) op.dataLength = val.value;
                    break;
                case 2:
                    VarintResult len = readVarint(data, offset);
                    int start = len.newPos;
                    offset = (int) len.value + start;
                    if (offset > length) return op;
                    byte[] sub = Arrays.copyOfRange(data, start, offset);
                    int fieldVal = tag.fieldNumber;
                    // Field 4 fills srcExtents, while fields 5 and 6 both append to dstExtents, in
                    // wire order.
                    if (fieldVal == 4) op.srcExtents.add(parseExtent(sub));
                    else if (fieldVal == 5) op.dstExtents.add(parseExtent(sub));
                    else if (fieldVal == 6) op.dstExtents.add(parseExtent(sub));
                    break;
                case 5: offset += 4; break; case 1: offset += 8; break; default: return op;
                }
            } catch (Exception e) { break; }
        }
        return op;
    }

    /**
     * Takes each key as a single byte rather than calling readTag. Header 0x08 gives field 1 and
     * wire type 0, and 0x10 gives field 2, so only field numbers up to 15 read the same way
     * readTag reads them.
     */
    public static Extent parseExtent(final byte[] data) {
        Extent obj = new Extent(); obj.startBlock = 0; obj.numBlocks = 0;
        int offset = 0, length = data.length;
        while (offset < length) {
            try {
                int header = data[offset++] & 0xFF; int field = header >> 3; int wire = header & 0x07;
                // Any non-varint field ends the extent with whatever was read so far.
                if (wire != 0) return obj;
                VarintResult val = readVarint(data, offset); offset = val.newPos;
                if (field == 1) obj.startBlock = val.value;
                else if (field == 2) obj.numBlocks = val.value;
            } catch (Exception e) { break; }
        } return obj;
    }

    public static PartitionInfo parsePartitionInfo(final byte[] data) {
        PartitionInfo info = new PartitionInfo();
        info.size = 0;
        // A missing field 2 leaves an empty hash. A repeated one keeps the last copy.
        info.hash = new byte[0];

        int offset = 0;
        int length = data.length;
        while (offset < length) {
            try {
                // Same one-byte key as parseExtent. For example, 0x12 is field 2 with wire type 2,
                // which is the hash.
                int header = data[offset++] & 0xFF;
                int field = header >> 3;
                int wire = header & 0x07;

                switch (wire) {
                case 0:
                    VarintResult val = readVarint(data, offset);
                    offset = val.newPos;
                    if (field == 1) {
                        info.size = val.value;
                    }
                    break;
                case 2:
                    VarintResult len = readVarint(data, offset);
                    int start = len.newPos;
                    offset = (int) len.value + start;
                    if (offset > length) {
                        return info;
                    }
                    byte[] sub = Arrays.copyOfRange(data, start, offset);

                    if (field == 2) {
                        info.hash = sub;
                    }
                    break;
                // Unlike the other parsers, this one does not skip fixed32 or fixed64 fields. They
                // end decoding here.
                default:
                    return info;
                }
            } catch (Exception e) {
                break;
            }
        }
        return info;
    }

    /** Reads a field key and splits it into field number and wire type. */
    public static TagResult readTag(final byte[] data, int offset) {
        // Accumulates seven bits per byte, low group first, until a byte without the 0x80 bit. If
        // offset is already at the end, it returns field 0, wire type 0 and the same offset.
        long tag = 0; int shift = 0;
        while (offset < data.length) {
            int b = data[offset++] & 0xFF;
            tag |= ((long) (b & 0x7F)) << shift;
            shift += 7;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        // The low three bits are the wire type and the rest is the field number. For example, 0x6A
        // is 106, which gives field 13 with wire type 2, the partition entry parseManifest looks
        // for.
        return new TagResult((int) (tag >> 3), (int) (tag & 0x07), offset);
    }

    /**
     * Running out of bytes mid-varint returns the partial value with newPos at data.length.
     */
    public static VarintResult readVarint(final byte[] data, int offset) {
        long result = 0; int shift = 0;
        while (offset < data.length) {
            int b = data[offset++] & 0xFF;
            result |= ((long) (b & 0x7F)) << shift;
            // Checks the continuation bit before advancing the shift. For example, 0xAC 0x02 gives
            // 0x2C plus 2 shifted left by 7, which is 44 plus 256, or 300.
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return new VarintResult(result, offset);
    }
}
