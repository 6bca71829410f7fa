package au.com.minofen.fishesofthemaldives

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here, as a launcher does, and prints the first
 * screen. Not one of the tests: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchApp()
        println("== ${activity.supportActionBar?.title}")
        activity.list().rowTexts().forEach { println(if (it.isEmpty()) "[photo]" else it) }
    }
}
