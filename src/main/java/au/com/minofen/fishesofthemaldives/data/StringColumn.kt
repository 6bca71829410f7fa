/*
 * Reads a nullable text column from a Cursor, returning null for SQL NULL instead of calling
 * getString.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class StringColumn(name: String): Column<String?>(name) {
    override fun get(cursor: Cursor, index: Int): String? {
        return if(cursor.isNull(index))
            null
        else
            cursor.getString(index)
    }
}
