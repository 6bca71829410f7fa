/*
 * Gives typed access to the cursor's current row by column object rather than by index.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

class MappedRow(val cursor: Cursor, val columns: ColumnSet) {

    operator fun <T> get(column: Column<T>): T? {
        // The list position equals the select-list position built by ColumnSet.select; Column does
        // not override equals, so the match is by identity.
        val i = columns.columns.indexOf(column)
        return column.get(cursor, i)
    }
}
