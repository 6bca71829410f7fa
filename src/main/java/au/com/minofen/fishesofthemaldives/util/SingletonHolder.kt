/*
 * Builds one T from the first argument it gets and returns that same T on every later call,
 * ignoring later arguments.
 */
package au.com.minofen.fishesofthemaldives.util

open class SingletonHolder<T: Any, in A>(private val constructor: (A) -> T) {
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T =
            instance ?: synchronized(this) {
                instance ?: constructor(arg).apply { instance = this }
            }
}
