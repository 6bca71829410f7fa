/*
 * Finds a subclass's Column-typed properties by reflection on the first read of columns, and
 * stamps this table's name on each one.
 */
package au.com.minofen.fishesofthemaldives.data

import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType

open class Table(val name: String) {

    // All Column properties of this table, each tagged with the table name
    val columns by lazy {
        this::class.memberProperties.mapNotNull {
            var column: Column<Any?>? = null
            if (it.returnType.isSubtypeOf(Column::class.starProjectedType)) {
                // The safe cast yields null for a null property value, so mapNotNull drops it.
                column = (it as KProperty1<Table, Any?>).get(this) as? Column<Any?>
                column?.table = name
            }
            column
        }
    }

}
