/*
 * Checks reads against a 100-byte temp file whose byte i holds value i, exposed through a
 * descriptor that starts at offset 10 and spans 20 bytes.
 */
package com.callevex.ijk

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RawDataSourceProviderTest {
    @Test
    fun readsWithinTheDescriptorUntilItsEnd() {
        val file = File.createTempFile("raw", ".bin").apply { deleteOnExit() }
        file.writeBytes(ByteArray(100) { it.toByte() })
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val source = RawDataSourceProvider(AssetFileDescriptor(pfd, 10, 20))
        val buffer = ByteArray(8)

        assertEquals(20L, source.getSize())
        // Position 16 maps to file offset 26, and the 6 requested bytes are clipped to the 4
        // remaining, filling buffer slots 2 to 5 with 26 to 29.
        assertEquals(4, source.readAt(16, buffer, 2, 6))
        assertArrayEquals(byteArrayOf(0, 0, 26, 27, 28, 29, 0, 0), buffer)
        // Position 20 equals the length, so nothing remains and -1 is returned.
        assertEquals(-1, source.readAt(20, buffer, 0, 8))
        source.close()
        assertFalse(pfd.fileDescriptor.valid())
    }
}
