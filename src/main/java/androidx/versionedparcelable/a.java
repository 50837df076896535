package androidx.versionedparcelable;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the versioned-parcel base class that b extends, with only what b uses: the three
 * caches a sub-parcel shares with its parent, and the sub-parcel, field-seek and field-start calls.
 */
public abstract class a {
    public final ArrayMap a;
    public final ArrayMap b;
    public final ArrayMap c;

    public a(ArrayMap a, ArrayMap b, ArrayMap c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * A parcel over the rest of the current field.
     */
    public abstract a a();

    /**
     * Moves to the field with this id; false if it is absent.
     */
    public abstract boolean e(int fieldId);

    /**
     * Starts writing the field with this id.
     */
    public abstract void h(int fieldId);
}
