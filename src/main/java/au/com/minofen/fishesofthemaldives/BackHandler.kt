package au.com.minofen.fishesofthemaldives

/**
 * Return true to consume the back press; false lets it propagate.
 */
interface BackHandler {
    /**
     * @return `true` if the back press has been handled, otherwise return `false`to allow
     * the event to propagate
     */
    fun onBackPressed(): Boolean
}
