/*
 * A ViewPager whose swipe interception can be switched off through touchEnabled, which
 * PinchZoomController sets while an image is zoomed.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class PinchZoomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    var touchEnabled = true
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When false, super is not called and the pager never intercepts.
        return touchEnabled && super.onInterceptTouchEvent(ev)
    }
}
