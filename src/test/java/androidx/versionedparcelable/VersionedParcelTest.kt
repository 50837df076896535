/*
 * Checks that values written after setOutputField tags can be found again with readField, by a new
 * reader over the same Parcel.
 */
package androidx.versionedparcelable

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionedParcelTest {
    @Test
    fun fieldsWrittenWithSetOutputFieldReadBackWithReadField() {
        val parcel = Parcel.obtain()
        val writer = ParcelVersionedParcel(parcel)
        // Fields 1, 3 and 5 are written with gaps, so ids 2 and 4 have no entry.
        writer.setOutputField(1)
        parcel.writeInt(11)
        writer.setOutputField(3)
        parcel.writeString("three")
        writer.setOutputField(5)
        parcel.writeInt(55)

        // Rewinding to position 0 lets the new reader scan the data from the start.
        parcel.setDataPosition(0)
        val reader = ParcelVersionedParcel(parcel)
        assertTrue(reader.readField(1))
        assertEquals(11, parcel.readInt())
        // Asking for the absent id 2 returns false, and the later readField(3) still succeeds, so
        // a miss does not stop later fields from being read.
        assertFalse(reader.readField(2))
        assertTrue(reader.readField(3))
        assertEquals("three", parcel.readString())
        assertTrue(reader.readField(5))
        assertEquals(55, parcel.readInt())
        parcel.recycle()
    }
}
