/*
 * Immutable pair of a long value and an int position, with equality over both.
 */
package unnamed;

public final class VarintResult {
    public final int newPos;
    public final long value;

    /**
     * Takes value before position, the reverse of the field declaration order.
     */
    public VarintResult(long value, int newPos) {
        this.value = value;
        this.newPos = newPos;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VarintResult)) {
            return false;
        }
        VarintResult varintResult = (VarintResult) obj;
        return this.value == varintResult.value && this.newPos == varintResult.newPos;
    }

    /**
     * Computes newPos + 31 * Long.hashCode(value); value 300 and newPos 2 give 9302.
     */
    @Override
    public final int hashCode() {
        return Integer.hashCode(this.newPos) + Long.hashCode(this.value) * 31;
    }

    @Override
    public final String toString() {
        return "VarintResult(value=" + this.value + ", newPos=" + this.newPos + ")";
    }
}
