/*
 * Room type converters that store a UUID as 16 bytes and read those bytes back into a UUID.
 */
package au.com.minofen.fishesofthemaldives.data

import androidx.room.TypeConverter

import java.nio.ByteBuffer
import java.util.UUID

class Converters {
    @TypeConverter
    fun uuidToBytes(uuid: UUID): ByteArray {
        // ByteBuffer writes big-endian by default, so bytes 0 to 7 hold the most significant bits
        // and bytes 8 to 15 the least.
        val bytes = ByteArray(16)
        val buffer = ByteBuffer.wrap(bytes)
        buffer.putLong(uuid.mostSignificantBits)
        buffer.putLong(uuid.leastSignificantBits)
        return bytes
    }

    @TypeConverter
    fun bytesToUuid(bytes: ByteArray): UUID {
        // Any other length is rejected because the two long reads below need exactly 16 bytes.
        if (bytes.size != 16) {
            throw IllegalArgumentException("UUID requires exactly 16 bytes")
        }
        val buffer = ByteBuffer.wrap(bytes)
        // Reads the longs back in the same order and byte order the writer used.
        val firstLong = buffer.long
        val secondLong = buffer.long
        return UUID(firstLong, secondLong)
    }
}
