/*
 * Computes a value on the first get and returns that stored value on later calls, using
 * double-checked locking.
 */
package au.com.minofen.fishesofthemaldives.data

class Lazy<T> {

    private var value: T? = null

    /**
     * Later calls ignore their supplier.
     */
    fun get(supplier: () -> T): T {
        if (value == null) {
            synchronized(this) {
                // This second check stops two threads that both saw null from both running the
                // supplier.
                if (value == null) {
                    value = supplier()
                }
            }
        }
        return value!!
    }

}
