/*
 * Immutable triple of ints with field-by-field equality and a readable toString.
 */
package unnamed;

public final class TagResult {
    public final int fieldNumber;
    public final int newPos;
    public final int wireType;

    /**
     * Arguments come in the order fieldNumber, wireType, newPos, which differs from the order the
     * fields are declared in.
     */
    public TagResult(int fieldNumber, int wireType, int newPos) {
        this.fieldNumber = fieldNumber;
        this.wireType = wireType;
        this.newPos = newPos;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagResult)) {
            return false;
        }
        TagResult tagResult = (TagResult) obj;
        return this.fieldNumber == tagResult.fieldNumber && this.wireType == tagResult.wireType && this.newPos == tagResult.newPos;
    }

    /**
     * Works out to newPos + 31 * (31 * fieldNumber + wireType) through hashIntCombine; fieldNumber
     * 1, wireType 2 and newPos 5 give 1028.
     */
    @Override
    public final int hashCode() {
        return Integer.hashCode(this.newPos) + ComposeHelpers.hashIntCombine(this.wireType, Integer.hashCode(this.fieldNumber) * 31, 31);
    }

    @Override
    public final String toString() {
        return "TagResult(fieldNumber=" + this.fieldNumber + ", wireType=" + this.wireType + ", newPos=" + this.newPos + ")";
    }
}
