/*
 * Mutable pair of long block values with value equality over both fields. hashCode is 31 times
 * startBlock plus numBlocks, so startBlock 2 and numBlocks 3 hash to 65.
 */
package unnamed;

public final class Extent {
    public long numBlocks;
    public long startBlock;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Extent)) {
            return false;
        }
        Extent extent = (Extent) obj;
        return this.startBlock == extent.startBlock && this.numBlocks == extent.numBlocks;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.numBlocks) + Long.hashCode(this.startBlock) * 31;
    }

    @Override
    public final String toString() {
        return "Extent(startBlock=" + this.startBlock + ", numBlocks=" + this.numBlocks + ")";
    }
}
