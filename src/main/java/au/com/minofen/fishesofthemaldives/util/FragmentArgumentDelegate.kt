package au.com.minofen.fishesofthemaldives.util

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The non-null twin of FragmentOptionalArgumentDelegate: the argument is kept under the property's
 * name, and reading one that was never given throws.
 */
class FragmentArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T> {

    var value: T? = null

    override operator fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        if (value == null) {
            // Read once, keyed by the property name, and cached until the next set.
            value = thisRef.arguments?.get(property.name) as T?
                ?: throw IllegalStateException("Argument ${property.name} is not set")
        }
        return value!!
    }

    override operator fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
        val arguments = thisRef.arguments ?: Bundle()
        arguments.putAll(bundleOf(property.name to value))
        thisRef.arguments = arguments
    }

}
