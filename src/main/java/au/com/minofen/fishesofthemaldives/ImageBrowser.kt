/*
 * Shows a swipeable gallery of images whose ids and starting position come from the launching
 * intent. onCreate looks up every id in the database once into `images`, and the pager adapter
 * reads that list for its page count and page content. Each page shows a bundled small bitmap
 * while Glide loads the full image from imageURL, with a caption when one exists. The prev/next
 * buttons and the "n/total" counter are refreshed by updateControls after the start page is set
 * and on every page change.
 */
package au.com.minofen.fishesofthemaldives

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.ActivityNavigator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.ImageWithDescription
import au.com.minofen.fishesofthemaldives.util.imageURL

import kotlinx.android.synthetic.main.activity_image_browser.*

class ImageBrowser : AppCompatActivity() {

    // Assigned in onCreate before the adapter is attached, because getCount and instantiateItem
    // read it.
    lateinit var images: List<ImageWithDescription>

    override fun onSupportNavigateUp(): Boolean {
        // Tries to pop the activity back stack first and falls back to the default up handling
        // when that returns false.
        return ActivityNavigator(this).popBackStack() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browser)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // "startIndex" defaults to 0; the order of "imageIds" sets the page order.
        val startIndex = intent.getIntExtra("startIndex", 0)
        val imageIds = intent.getLongArrayExtra("imageIds")

        val db = GuideDatabase.getInstance(this)

        // Looks up one record per id in the intent's order, so page i shows imageIds[i].
        this.images = imageIds.map { imgId -> db.image(imgId) }

        val activity = this

        view_pager.pageMargin = resources.getDimensionPixelOffset(R.dimen.view_pager_margin)

        view_pager.adapter = object : PagerAdapter() {
            // instantiateItem returns the page view itself as its key, so a plain equality check
            // identifies it.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

            override fun getCount(): Int {
                return images.size
            }

            // Undoes the addView done in instantiateItem for pages the pager drops.
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val layoutInflater = this@ImageBrowser.layoutInflater

                val view = layoutInflater.inflate(R.layout.image_browser_item, container, false)
                val imageView = view.findViewById<ImageView>(R.id.image_view)

                val imageWithDescription = images[position]

                // Bundled small image shown while the full-size image loads
                val bitmap = activity.assets.open("images/180x/${imageWithDescription.filename}").use { BitmapFactory.decodeStream(it) }

                PinchZoomController(imageView, view_pager)

                GlideApp.with(activity)
                        .load(imageURL(imageWithDescription.filename))
                        .placeholder(BitmapDrawable(activity.resources, bitmap))
                        .fitCenter()
                        .into(imageView)

                container.addView(view)

                view.findViewById<TextView>(R.id.label).apply {
                    val labelText = imageWithDescription.description
                    // A null or blank description hides both the label and its background, so no
                    // empty strip is left over the image.
                    if (labelText.isNullOrBlank()) {
                        visibility = View.GONE
                        view.findViewById<View>(R.id.label_background).visibility = View.GONE
                    } else {
                        text = labelText
                    }
                }

                return view
            }
        }

        // Set after the adapter so the index has pages to land on; the listener is registered
        // later, so updateControls is called directly for this first page.
        view_pager.currentItem = startIndex

        updateControls()

        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateControls()
            }
        })

    }

    fun onClickNext(view: View) {
        changePage(1)
    }

    fun onClickPrev(view: View) {
        changePage(-1)
    }

    private fun changePage(delta: Int) {
        // Example: on page 0 of 5, delta -1 gives -1, and on page 4, delta +1 gives 5, which is
        // above max 4; both return without moving.
        val nextPageNumber = view_pager.currentItem + delta
        val maxPageNumber = view_pager.adapter!!.count - 1

        if (nextPageNumber < 0 || maxPageNumber < nextPageNumber) return

        view_pager.setCurrentItem(nextPageNumber, true)
    }

    fun updateControls() {
        val pageNumber = view_pager.currentItem
        val pageCount = view_pager.adapter!!.count

        // Example: page 0 of 3 gives next enabled (0 < 2), prev disabled and the counter "1/3".
        next_button.isEnabled = pageNumber < pageCount - 1
        prev_button.isEnabled = pageNumber > 0

        current_item_number.text = "${pageNumber + 1}/${pageCount}"

        // Controls are only ever hidden here, which works because the image list does not change
        // after onCreate.
        if (pageCount == 1) {
            findViewById<LinearLayout>(R.id.controls).visibility = View.GONE
            findViewById<View>(R.id.controls_background).visibility = View.GONE
        }
    }
}
