/*
 * Reads and writes versioned fields in an Android Parcel, each field stored as a length int and an
 * id int followed by its data. On the write side, setOutputField reserves a zero length slot and
 * patches the previous field's length when the next field opens. On the read side, readField walks
 * headers forward from mNextRead inside the region from mOffset to mEnd, keeping the last id seen
 * in mFieldId. createSubParcel gives a child bounded by the current field that shares the parent's
 * Parcel and caches.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelVersionedParcel extends VersionedParcelBase {
    /**
     * Exclusive end of the readable region.
     */
    public final int mEnd;
    /**
     * Field id to the position of that field's length slot, filled by setOutputField; each
     * instance has its own, even a sub-parcel.
     */
    public final SparseIntArray mPositionLookup;
    public int mCurrentField;
    public int mFieldId;
    public final Parcel mParcel;
    /**
     * Position of the next unread header. Once a header is read it points past that whole field,
     * so the found field's data lies between the data position and mNextRead.
     */
    public int mNextRead;
    public final String mPrefix;
    public final int mOffset;

    /**
     * Reads the whole parcel from its current position to its data size, with an empty prefix.
     */
    public ParcelVersionedParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    @Override
    public final ParcelVersionedParcel createSubParcel() {
        // The child uses the same Parcel object, so reading through the child also moves the
        // parent's data position.
        Parcel parcel = this.mParcel;
        // The child starts at the current position. It ends at mEnd if no field header was read
        // yet, otherwise at mNextRead, the start of the next field.
        return new ParcelVersionedParcel(parcel, parcel.dataPosition(), this.mNextRead == this.mOffset ? this.mEnd : this.mNextRead, this.mPrefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    /**
     * Each field is a length int, then an id int, and the length includes both. The scan stops
     * early once the current id sorts after fieldId as decimal text. For example, seeking 9 from
     * 12 keeps going, because "12" sorts before "9".
     */
    @Override
    public final boolean readField(int fieldId) {
        while (true) {
            int position = this.mNextRead;
            int end = this.mEnd;
            boolean found = false;
            if (position < end) {
                int nextId = this.mFieldId;
                if (nextId == fieldId) {
                    return true;
                }
                if (String.valueOf(nextId).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                Parcel parcel = this.mParcel;
                // Example: at position 100 with size 20 and id 3, mFieldId becomes 3, mNextRead
                // becomes 120, and the data position is left at 108, just past the two 4-byte
                // ints.
                parcel.setDataPosition(this.mNextRead);
                int size = parcel.readInt();
                this.mFieldId = parcel.readInt();
                this.mNextRead += size;
            } else {
                // The last header in the region may still be the one sought; after it is read,
                // mNextRead equals mEnd, and this branch compares its id.
                if (this.mFieldId == fieldId) {
                    found = true;
                }
                return found;
            }
        }
    }

    @Override
    public final void setOutputField(int fieldId) {
        int previousField = this.mCurrentField;
        SparseIntArray sparseIntArray = this.mPositionLookup;
        Parcel parcel = this.mParcel;
        // On the first call mCurrentField is -1, so there is no open field to close.
        if (previousField >= 0) {
            int fieldStart = sparseIntArray.get(previousField);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            // Measured from the length slot, so the value includes the 8 header bytes; a field
            // opened at 40 whose data ends at 64 gets 24.
            parcel.writeInt(dataPosition - fieldStart);
            parcel.setDataPosition(dataPosition);
        }
        this.mCurrentField = fieldId;
        // The most recently opened field keeps length 0 until a later setOutputField call patches
        // it.
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    /**
     * start and end bound the readable region. mNextRead starts at start, so createSubParcel can
     * tell whether any header was read by comparing it with mOffset.
     */
    public ParcelVersionedParcel(Parcel parcel, int start, int end, String prefix, ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.mPositionLookup = new SparseIntArray();
        // -1 means no field is open or read yet.
        this.mCurrentField = -1;
        this.mFieldId = -1;
        this.mParcel = parcel;
        this.mOffset = start;
        this.mEnd = end;
        this.mNextRead = start;
        this.mPrefix = prefix;
    }
}
