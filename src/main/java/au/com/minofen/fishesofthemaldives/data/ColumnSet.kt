/*
 * Flattens the columns of several tables into one ordered list. It then builds a table-qualified
 * select list from that list, so each column's cursor index equals its position in the list.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor
import android.util.Log

class ColumnSet(vararg tables: Table) {

    val columns: List<Column<*>>

    init {
        this.columns = tables.flatMap { it.columns }
    }

    fun select(cursorFromSql: (String) -> Cursor): CursorMapper {
        Log.d("FOTM","columns: ${columns.size}")
        // Each name is backquoted and prefixed by its table; for example, column count of table
        // log_entry becomes `log_entry`.`count`.
        val names = columns.joinToString(", ") { "`${it.table}`.`${it.name}`" }
        Log.d("FOTM",names)
        // The caller wraps this select list in its own query, and the mapper reads the resulting
        // rows in the same column order.
        val cursor = cursorFromSql(names)
        return CursorMapper(cursor, this)
    }
}
