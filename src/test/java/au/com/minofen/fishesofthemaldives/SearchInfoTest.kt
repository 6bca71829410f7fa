/*
 * Drives the search box and the info page. The search test types queries and waits for the list
 * rows to change rather than reading them at once. It also checks that a row left from an earlier
 * query still opens its species and that backing out clears and hides the box. The info test
 * checks that the about page loads from the app's assets and that its links are handed to other
 * apps.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchInfoTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun searchFiltersSpeciesAndOpensThem() {
        val activity = launchApp()
        shadowOf(activity).clickMenuItem(R.id.search)
        settle()
        val search = activity.findViewById<EditText>(R.id.search)
        assertEquals(View.VISIBLE, search.visibility)
        assertTrue(search.isFocused)
        // While searching, the bottom navigation is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.navigation).visibility)

        search.setText("reef")
        // Rows are cut at " |" so only the common names are compared; the lowercase query matches
        // capitalised names.
        assertEquals(listOf("Reef Manta Ray", "Grey Reef Shark", "Whitetip Reef Shark"),
            waitFor { activity.list().rowTexts().map { it.substringBefore(" |") }.takeIf { it.size == 3 } })
        // A blank query leaves no rows rather than listing every species.
        search.setText(" ")
        waitFor { activity.list().rowTexts().isEmpty() }

        search.setText("zebra")
        waitFor { activity.list().rowTexts().singleOrNull()?.startsWith("Zebra Shark") }
        activity.list().clickRow(0)
        // A locked species found by search asks for the purchase just as in the family list, and
        // the search screen stays in place.
        assertEquals("Purchase Required", (ShadowDialog.getLatestDialog() as AlertDialog).title())
        assertEquals(R.id.species_search_fragment, activity.destination())

        // The list keeps the last query's rows until the new query's ids come back, and a species
        // opened from them meanwhile stays open when they do.
        search.setText("reef")
        waitFor { activity.list().rowTexts().size == 3 }
        val queries = hold(Dispatchers.Default)
        search.setText("grey")
        // Row 1 is Grey Reef Shark in the reef results checked above, which are still shown
        // because the grey query has not come back yet.
        activity.list().clickRow(1)
        assertEquals("Grey Reef Shark", activity.title())
        queries.countDown()
        // Gives the released query time to finish before settle() runs.
        Thread.sleep(200)
        settle()

        activity.onBackPressed()
        // The first back returns to the search list, which by now holds the grey query's single
        // row.
        waitFor { activity.list().rowTexts().singleOrNull()?.startsWith("Grey Reef Shark") }
        activity.onBackPressed()
        settle()
        // The second back leaves search for home, clearing and hiding the box.
        assertEquals(R.id.home_fragment, activity.destination())
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, search.visibility)
    }

    @Test
    fun infoShowsAboutPageAndOpensLinksOutside() {
        val activity = launchApp()
        shadowOf(activity).clickMenuItem(R.id.info)
        settle()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/html/about.html", shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        // Returning true keeps the WebView from loading the link itself; it goes out as a VIEW
        // intent with no package, so any app may take it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.iucnredlist.org/"))
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("https://www.iucnredlist.org/"), link.data)
        assertNull(link.`package`)

        client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=x")
        // Play store links, unlike others, are sent with the package com.android.vending.
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
    }
}
