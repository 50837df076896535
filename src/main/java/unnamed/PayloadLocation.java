/*
 * Immutable pair of longs with value equality and a readable toString over both fields.
 */
package unnamed;

public final class PayloadLocation {
    public final long dataStart;
    public final long payloadSize;

    public PayloadLocation(long dataStart, long payloadSize) {
        this.dataStart = dataStart;
        this.payloadSize = payloadSize;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PayloadLocation)) {
            return false;
        }
        PayloadLocation payloadLocation = (PayloadLocation) obj;
        return this.dataStart == payloadLocation.dataStart && this.payloadSize == payloadLocation.payloadSize;
    }

    /**
     * Long.hashCode folds each value's high 32 bits into its low bits. The result is 31 times
     * dataStart plus payloadSize, so dataStart 1 and payloadSize 10 give 41.
     */
    @Override
    public final int hashCode() {
        return Long.hashCode(this.payloadSize) + Long.hashCode(this.dataStart) * 31;
    }

    @Override
    public final String toString() {
        return "PayloadLocation(dataStart=" + this.dataStart + ", payloadSize=" + this.payloadSize + ")";
    }
}
