// Stand-in for the Kotlin Android Extensions' synthetic properties of layout
// activity_image_browser: that compiler plugin cannot load in Maven's Kotlin compiler. Each is a
// findViewById of its id.
package kotlinx.android.synthetic.main.activity_image_browser

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import au.com.minofen.fishesofthemaldives.PinchZoomViewPager
import au.com.minofen.fishesofthemaldives.R

val Activity.view_pager: PinchZoomViewPager get() = findViewById(R.id.view_pager)
val Activity.next_button: Button get() = findViewById(R.id.next_button)
val Activity.prev_button: Button get() = findViewById(R.id.prev_button)
val Activity.current_item_number: TextView get() = findViewById(R.id.current_item_number)
