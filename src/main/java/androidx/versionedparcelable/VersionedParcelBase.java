/*
 * Stores the three ArrayMap caches as the given references without copying them, so a parent and
 * every sub-parcel made from it work on the same map objects. Subclasses supply how fields are
 * found, started and bounded.
 */
package androidx.versionedparcelable;

import androidx.collection.ArrayMap;

/**
 * Base of ParcelVersionedParcel, with only what it uses: the three caches a sub-parcel shares with
 * its parent, and the sub-parcel, field-seek and field-start calls.
 */
public abstract class VersionedParcelBase {
    public final ArrayMap mReadCache;
    public final ArrayMap mWriteCache;
    public final ArrayMap mParcelizerCache;

    public VersionedParcelBase(ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        this.mReadCache = readCache;
        this.mWriteCache = writeCache;
        this.mParcelizerCache = parcelizerCache;
    }

    /**
     * A parcel over the rest of the current field.
     */
    public abstract VersionedParcelBase createSubParcel();

    /**
     * Moves to the field with this id; false if it is absent.
     */
    public abstract boolean readField(int fieldId);

    /**
     * Starts writing the field with this id.
     */
    public abstract void setOutputField(int fieldId);
}
