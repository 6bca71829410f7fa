/*
 * Browses the guide from the home list down to a species and checks what each level shows. It
 * checks titles, row texts joined with " | " by rowTexts, thumbnail and lock visibility, and the
 * species details: the styled description, symbols, photo pager and map. Each test launches a
 * fresh activity and clicks rows by adapter position. tearDown clears the singletons so purchase
 * state and the user database do not carry over between tests.
 */
package au.com.minofen.fishesofthemaldives

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import au.com.minofen.fishesofthemaldives.data.IUCNStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun homeGroupFamilySpeciesList() {
        val activity = launchApp()
        activity.list().clickRow(4) // Eels
        assertEquals("Eels", activity.title())
        // The family row shows its species count in brackets beside its name.
        assertEquals(listOf("Moray Eels (1) | Muraenidae"), activity.list().rowTexts())

        activity.list().clickRow(0)
        assertEquals("Moray Eels", activity.title())
        assertEquals(listOf("Giant Moray Eel | Gymnothorax javanicus | 0-50m | 3m | LC | WW | 80"),
            activity.list().rowTexts())
        val row = activity.list().getChildAt(0)
        // A species without a photo keeps its thumbnail slot INVISIBLE rather than GONE, so rows
        // stay aligned, and this row shows no lock at all.
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.thumbnail).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.lock_icon).visibility)
    }

    @Test
    fun lockedSpeciesShowTheLockAndPhotosTheirThumbnail() {
        val activity = openFamily(launchApp(), 5, 1) // Reef Fishes, Butterflyfishes
        // Rows can carry fewer parts, because texts skips hidden views and empty TextViews, so
        // missing values leave no gap in the joined string.
        assertEquals(listOf(
            "Triangular Butterflyfish | Chaetodon triangulum | 2-25m | 15cm | DD | CIO | 120",
            "Longnose Butterflyfish | Forcipiger flavissimus | 2-114m | EA"), activity.list().rowTexts())
        val rows = (0..1).map { activity.list().getChildAt(it) }
        // Both rows show the lock, yet only the first has a thumbnail, so the lock and the photo
        // are set independently of each other.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), rows.map { it.findViewById<View>(R.id.thumbnail).visibility })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.lock_icon).visibility })
    }

    @Test
    fun speciesDetailsShowEveryPart() {
        val activity = greyReefShark()
        assertEquals("Grey Reef Shark", activity.title())
        assertEquals("Grey Reef Shark", activity.text(R.id.common_name))
        assertEquals("Carcharhinus amblyrhynchos", activity.text(R.id.scientific_name))

        val description = activity.findViewById<TextView>(R.id.description).text as Spanned
        assertEquals("Other names: Black-vee whaler", description.toString().lines()[0])
        // Collects the text that each ForegroundColorSpan covers: only the labels before each
        // colon are coloured, not the values after them.
        val grey = description.getSpans(0, description.length, ForegroundColorSpan::class.java)
            .map { description.subSequence(description.getSpanStart(it), description.getSpanEnd(it)).toString() }
        assertEquals(listOf("Other names", "Behaviour"), grey)
        val italic = description.getSpans(0, description.length, StyleSpan::class.java)
            .map { description.subSequence(description.getSpanStart(it), description.getSpanEnd(it)).toString() }
        // The stored description marks these words with asterisks, as GuideDatabaseTest reads it;
        // here they arrive as StyleSpan runs over the bare words.
        assertEquals(listOf("grey reef shark", "blacktip reef shark"), italic)
        assertEquals(listOf("https://www.iucnredlist.org/species/39365/173433550"),
            description.getSpans(0, description.length, URLSpan::class.java).map { it.url })

        val symbols = activity.findViewById<SpeciesSymbols>(R.id.speciesSymbols)
        // Collapsed, each symbol shows only its value. A click on the symbols view adds a label
        // after every value.
        assertEquals(listOf("0-280m", "2.55m", "EN", "IP", "42"), texts(symbols))
        symbols.performClick()
        assertEquals(listOf("0-280m", "Depth range", "2.55m", "Maximum length", "EN", "IUCN Status - Endangered",
            "IP", "Indo-Pacific", "42", "Page in book"), texts(symbols))
        // The status symbol's fill is taken from the colour that the IUCNStatus enum holds for the
        // status.
        assertEquals(IUCNStatus.ENDANGERED.color, activity.findViewById<SymbolView>(R.id.statusSymbol).shapeBackgroundColor)

        // With three images in the pager, both the tab dots and the map stay visible.
        assertEquals(3, activity.findViewById<ViewPager>(R.id.speciesImages).adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tab_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.map_image).visibility)
        assertEquals(true, activity.findViewById<ImageView>(R.id.shape_image_view).drawable != null)
    }

    @Test
    fun widthIsDrawnWhiteOnBlackAndOnePhotoHasNoDots() {
        // The first species of this family has a single photo and no map, so the dots and the map
        // view are GONE, and its length symbol is drawn with white text on black.
        val activity = openFamily(launchApp(), 2, 1) // Rays, Devil Rays
        activity.list().clickRow(0)
        val length = activity.findViewById<SymbolView>(R.id.lengthSymbol)
        assertEquals("5m", length.text.toString())
        assertEquals(Color.BLACK, length.shapeBackgroundColor)
        assertEquals(Color.WHITE, length.currentTextColor)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tab_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.map_image).visibility)
    }
}
