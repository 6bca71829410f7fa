/*
 * Opens the ImageBrowser activity from a species' photo pager or its map. It checks paging, the
 * disabled end buttons, the hidden controls for the map, and double-tap zoom. The species screen
 * only records the start intent, so browserFor builds the browser from that intent. pages() reads
 * the pager's child views, which are only the pages it currently keeps created.
 */
package au.com.minofen.fishesofthemaldives

import android.graphics.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageBrowserTest {
    @After
    fun tearDown() = resetSingletons()

    private fun browserFor(activity: MainActivity): ImageBrowser {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ImageBrowser::class.java.name, intent.component!!.className)
        // Robolectric records the intent but does not start it, so the intent is replayed into a
        // new ImageBrowser, which is settled so that its pages lay out.
        return Robolectric.buildActivity(ImageBrowser::class.java, intent).setup().get().also { settle() }
    }

    /**
     * Only the pages the ViewPager holds as children around the current item: at item 1 of 3,
     * these are pages 1 and 2, not the third.
     */
    private fun ImageBrowser.pages() = findViewById<ViewPager>(R.id.view_pager).let { pager ->
        (0 until pager.childCount).map { pager.getChildAt(it) }
    }

    @Test
    fun photoOpensTheBrowserAtItAndTheButtonsTurnThePages() {
        val activity = greyReefShark()
        val pager = activity.findViewById<ViewPager>(R.id.speciesImages)
        (pager.adapter!!.instantiateItem(pager, 1) as View).performClick()
        settle()
        val browser = browserFor(activity)
        val prev = browser.findViewById<Button>(R.id.prev_button)
        val next = browser.findViewById<Button>(R.id.next_button)
        assertEquals("2/3", browser.text(R.id.current_item_number))
        assertTrue(prev.isEnabled && next.isEnabled)

        prev.performClick()
        settle()
        assertEquals("1/3", browser.text(R.id.current_item_number))
        // On the first page prev is disabled, and the pager holds pages 1 and 2, so their two
        // descriptions are the texts found; sorted removes any dependence on child order.
        assertFalse(prev.isEnabled)
        assertEquals(listOf("Adult patrolling a channel", "Group resting in a current"),
            browser.pages().flatMap { texts(it) }.sorted())

        next.performClick()
        settle()
        next.performClick()
        settle()
        assertEquals("3/3", browser.text(R.id.current_item_number))
        // At 3/3 next is disabled, and the held pages are 2 and 3.
        assertFalse(next.isEnabled)
        // the third photo has no description: its label and band are hidden
        val third = browser.pages().single { texts(it).isEmpty() }
        assertEquals(View.GONE, third.findViewById<View>(R.id.label_background).visibility)
    }

    @Test
    fun mapOpensAloneWithoutControls() {
        val activity = greyReefShark()
        activity.findViewById<View>(R.id.map_image).performClick()
        val browser = browserFor(activity)
        // The map opens alone: the paging controls and the band behind them are both GONE, and the
        // pager holds a single page.
        assertEquals(View.GONE, browser.findViewById<View>(R.id.controls).visibility)
        assertEquals(View.GONE, browser.findViewById<View>(R.id.controls_background).visibility)
        assertEquals(1, browser.pages().size)
    }

    @Test
    fun doubleTapZoomsAndASecondOneReturns() {
        val activity = greyReefShark()
        activity.findViewById<View>(R.id.map_image).performClick()
        val browser = browserFor(activity)
        val pager = browser.findViewById<PinchZoomViewPager>(R.id.view_pager)
        val image = browser.pages().single().findViewById<ImageView>(R.id.image_view)
        // The scale that fits the image in the view, read before any tap.
        val fit = image.scale()

        // One double tap zooms to three times the fit scale and switches off the pager's touch
        // handling; a second double tap restores both.
        image.doubleTap()
        assertEquals(3 * fit, image.scale(), 0.01f)
        assertFalse(pager.touchEnabled)

        image.doubleTap()
        assertEquals(fit, image.scale(), 0.01f)
        assertTrue(pager.touchEnabled)
    }

    /**
     * MSCALE_X of the image matrix is taken as the zoom, with the x scale standing for both axes.
     */
    private fun ImageView.scale() = FloatArray(9).also { imageMatrix.getValues(it) }[Matrix.MSCALE_X]

    /**
     * Two taps at the view's centre, each 50 ms long and 150 ms apart. The events fall at t, t+50,
     * t+150 and t+200, and the second pair takes t+150 as its down time, so each pair reads as its
     * own tap.
     */
    private fun ImageView.doubleTap() {
        val t = SystemClock.uptimeMillis()
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP,
            150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP).forEach { (dt, action) ->
            val down = if (dt < 150) t else t + 150
            dispatchTouchEvent(MotionEvent.obtain(down, t + dt, action, width / 2f, height / 2f, 0))
        }
        // Each settle idles the main looper 150 ms, so work posted by the taps gets 300 ms to
        // finish.
        settle()
        settle()
    }
}
