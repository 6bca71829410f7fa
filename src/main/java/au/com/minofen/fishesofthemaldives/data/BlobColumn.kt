/*
 * Reads one column of a cursor row as a byte array, or null for SQL NULL.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class BlobColumn(name: String): Column<ByteArray>(name) {
    override fun get(cursor: Cursor, i: Int): ByteArray? {
        return if (cursor.isNull(i)) null else cursor.getBlob(i)
    }
}
