/*
 * Launches the app as the launcher would and checks its first screen: the action bar title, the
 * home list's rows in order, and the bottom navigation shown with the home item selected.
 */
package au.com.minofen.fishesofthemaldives

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun launcherStartsOnTheHomeList() {
        val activity = launchApp()

        assertEquals("Reef Fish Guide", activity.title())
        // Group headings carry no count, while family rows give a count and, after " | ", an order
        // name. The last row has no text; StartApp prints such a row as a photo.
        assertEquals(listOf(
            "Sharks and Rays",
            "Sharks (3) | Selachimorpha",
            "Rays (2) | Batoidea",
            "Bony Fishes",
            "Eels (1) | Anguilliformes",
            "Reef Fishes (4)",
            ""
        ), activity.list().rowTexts())
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(View.VISIBLE, navigation.visibility)
        assertEquals(R.id.home_fragment, navigation.selectedItemId)
    }
}
