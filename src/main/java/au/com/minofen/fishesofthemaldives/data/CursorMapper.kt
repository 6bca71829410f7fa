/*
 * Walks a cursor row by row, passes one shared MappedRow to a mapping function, and collects the
 * results.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class CursorMapper(private val cursor: Cursor, columns: ColumnSet) {
    /**
     * The same row object serves every row, so callers should copy values out rather than keep it.
     */
    val row = MappedRow(cursor, columns)

    fun <T> map(fn: (MappedRow) -> T): List<T> {
        // use closes the cursor on return or when fn throws.
        cursor.use { c ->
            val result = mutableListOf<T>()
            while (c.moveToNext()) {
                result.add(fn(row))
            }
            return result
        }
    }
}
