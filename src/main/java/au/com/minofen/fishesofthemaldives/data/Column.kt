/*
 * Typed column descriptor whose subclasses read one cursor position as a nullable value.
 */
package au.com.minofen.fishesofthemaldives.data

import android.database.Cursor

abstract class Column<T>(val name: String) {

    var table: String? = null

    abstract fun get(cursor: Cursor, i: Int): T?

}
