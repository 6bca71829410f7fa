/*
 * Checks the action bar's Up arrow and the system Back key across the navigation graph. After
 * drilling from home through a group and a family into a species, each step backs out one screen.
 * The info and search actions return to home either way, and the bottom-navigation log book shows
 * no Up arrow. Each helper clicks or presses and then settles the main looper, so assertions see
 * the finished navigation.
 */
package au.com.minofen.fishesofthemaldives

import androidx.appcompat.app.ActionBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackUpTest {
    @After
    fun tearDown() = resetSingletons()

    /**
     * Infix and binds tighter than !=, so the display options are masked to the DISPLAY_HOME_AS_UP
     * bit first and only then compared with zero.
     */
    private fun MainActivity.showsUp() = supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    private fun MainActivity.up() {
        // The Up arrow reaches the activity as a menu item with the id android.R.id.home.
        shadowOf(this).clickMenuItem(android.R.id.home)
        settle()
    }

    private fun MainActivity.back() {
        onBackPressed()
        settle()
    }

    @Test
    fun upAndBackReturnToTheScreenBefore() {
        val activity = launchApp()
        assertEquals(false, activity.showsUp())
        openFamily(activity, 1, 0).list().clickRow(0)
        assertEquals(true, activity.showsUp())

        // Up from the species details lands on its family, but Back from the family lands on the
        // group, so Up and Back are each checked at a different level.
        activity.up()
        assertEquals(R.id.family_fragment, activity.destination())
        activity.back()
        assertEquals(R.id.group_fragment, activity.destination())
        activity.up()
        assertEquals(R.id.home_fragment, activity.destination())

        // Both actions open a screen from home that must show Up and must return to home by either
        // Up or Back.
        for (action in listOf(R.id.info, R.id.search)) {
            shadowOf(activity).clickMenuItem(action)
            settle()
            assertEquals(true, activity.showsUp())
            activity.up()
            assertEquals(R.id.home_fragment, activity.destination())
            shadowOf(activity).clickMenuItem(action)
            settle()
            activity.back()
            assertEquals(R.id.home_fragment, activity.destination())
        }

        activity.openLogBook()
        assertEquals(R.id.log_book_fragment, activity.destination())
        assertEquals(false, activity.showsUp())
    }
}
