/*
 * Backs a Fragment property with an entry in its arguments Bundle, keyed by the property name, and
 * caches the value after the first read. Writes update the cache and the Bundle, creating the
 * Bundle if it is missing; a null write removes the key.
 */
package au.com.minofen.fishesofthemaldives.util

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FragmentOptionalArgumentDelegate<T : Any?> : ReadWriteProperty<Fragment, T?> {

    var value: T? = null
    /**
     * Stays true until the first read or write, so the Bundle is read at most once per delegate.
     */
    var stale = true

    override operator fun getValue(thisRef: Fragment, property: KProperty<*>): T? {
        if (stale) {
            value = thisRef.arguments?.get(property.name) as T?
            stale = false
        }
        return value
    }

    override operator fun setValue(thisRef: Fragment, property: KProperty<*>, value: T?) {
        this.value = value
        stale = false
        val name = property.name
        val arguments = thisRef.arguments ?: Bundle()
        if (value == null) {
            arguments.remove(name)
        } else {
            arguments.putAll(bundleOf(name to value))
        }
        thisRef.arguments = arguments
    }

}
