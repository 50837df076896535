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
    fun fieldsWrittenWithHReadBackWithE() {
        val parcel = Parcel.obtain()
        val writer = b(parcel)
        writer.h(1)
        parcel.writeInt(11)
        writer.h(3)
        parcel.writeString("three")
        writer.h(5)
        parcel.writeInt(55)

        parcel.setDataPosition(0)
        val reader = b(parcel)
        assertTrue(reader.e(1))
        assertEquals(11, parcel.readInt())
        assertFalse(reader.e(2))
        assertTrue(reader.e(3))
        assertEquals("three", parcel.readString())
        assertTrue(reader.e(5))
        assertEquals(55, parcel.readInt())
        parcel.recycle()
    }
}
