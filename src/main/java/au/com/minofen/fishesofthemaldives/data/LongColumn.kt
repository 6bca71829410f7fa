/*
 * Reads one column of a cursor row as a Long, or null when it is SQL NULL.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class LongColumn(name: String): Column<Long>(name) {
    override fun get(cursor: Cursor, i: Int) = if (cursor.isNull(i)) null else cursor.getLong(i)
}
