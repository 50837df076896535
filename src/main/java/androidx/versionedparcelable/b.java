package androidx.versionedparcelable;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class b extends a {
    public final int g;
    public final SparseIntArray d;
    public int i;
    public int k;
    public final Parcel e;
    public int j;
    public final String h;
    public final int f;

    /**
     * Reads the whole parcel from its current position to its data size, with an empty prefix.
     */
    public b(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    @Override
    public final b a() {
        Parcel parcel = this.e;
        // The child starts at the current position. It ends at g if no field header was read yet,
        // otherwise at j, the start of the next field.
        return new b(parcel, parcel.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
    }

    /**
     * Each field is a length int, then an id int, and the length includes both. The scan stops
     * early once the current id sorts after fieldId as decimal text. For example, seeking 9 from
     * 12 keeps going, because "12" sorts before "9".
     */
    @Override
    public final boolean e(int fieldId) {
        while (true) {
            int position = this.j;
            int end = this.g;
            boolean found = false;
            if (position < end) {
                int nextId = this.k;
                if (nextId == fieldId) {
                    return true;
                }
                if (String.valueOf(nextId).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                Parcel parcel = this.e;
                parcel.setDataPosition(this.j);
                int readInt = parcel.readInt();
                this.k = parcel.readInt();
                this.j += readInt;
            } else {
                if (this.k == fieldId) {
                    found = true;
                }
                return found;
            }
        }
    }

    @Override
    public final void h(int fieldId) {
        int previousField = this.i;
        SparseIntArray sparseIntArray = this.d;
        Parcel parcel = this.e;
        if (previousField >= 0) {
            int fieldStart = sparseIntArray.get(previousField);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            parcel.writeInt(dataPosition - fieldStart);
            parcel.setDataPosition(dataPosition);
        }
        this.i = fieldId;
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    public b(Parcel parcel, int start, int end, String prefix, ArrayMap firstMap, ArrayMap secondMap, ArrayMap thirdMap) {
        super(firstMap, secondMap, thirdMap);
        this.d = new SparseIntArray();
        // -1 means no field is open or read yet.
        this.i = -1;
        this.k = -1;
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = start;
        this.h = prefix;
    }
}
