/*
 * Mutable size-and-hash pair. equals and hashCode compare the hash array by content through
 * Arrays, so distinct arrays with equal bytes match, and so do two null hashes. A null hash adds 0
 * to hashCode.
 */
package unnamed;

import java.util.Arrays;

public final class PartitionInfo {
    public byte[] hash;
    public long size;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PartitionInfo)) {
            return false;
        }
        PartitionInfo partitionInfo = (PartitionInfo) obj;
        return this.size == partitionInfo.size && Arrays.equals(this.hash, partitionInfo.hash);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.hash) + Long.hashCode(this.size) * 31;
    }

    @Override
    public final String toString() {
        return "PartitionInfo(size=" + this.size + ", hash=" + Arrays.toString(this.hash) + ")";
    }
}
