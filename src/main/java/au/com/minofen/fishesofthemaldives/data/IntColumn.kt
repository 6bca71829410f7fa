/*
 * Reads one column of a cursor row as an Int, or null when it is SQL NULL.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class IntColumn(name: String): Column<Int>(name) {
    override fun get(cursor: Cursor, i: Int) = if (cursor.isNull(i)) null else cursor.getInt(i)
}
