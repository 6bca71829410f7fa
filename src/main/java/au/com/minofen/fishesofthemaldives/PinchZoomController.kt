/*
 * Turns finger gestures on an ImageView into a pan-and-zoom image matrix, and switches its pager's
 * swiping on or off. Touch moves take the pointers' centroid and mean spread as an origin, then
 * write the change since that origin into userTransform. updateImageMatrix combines baseTransform
 * with userTransform, clamps and recentres the result, and shows a blend of the clamped and
 * unclamped results. Lifting the last finger or double-tapping animates to the clamped result and
 * folds it into baseTransform. A pre-draw listener refits the image whenever the view or drawable
 * size changes the fit.
 */
package au.com.minofen.fishesofthemaldives

import android.animation.ObjectAnimator
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import au.com.minofen.fishesofthemaldives.util.Transform
import com.google.android.material.animation.MatrixEvaluator

/** Controls pinch zooming for an image inside of a [ImageView]. */
class PinchZoomController(
    private val imageView: ImageView,
    private val viewPager: PinchZoomViewPager) {

    /**
     * Set by the pager listener while the pager is not idle; while set, the touch listener returns
     * false and so does not consume events.
     */
    private var scrolling = false
    /**
     * Fits and centres the whole drawable in the view; every other transform is applied on top of
     * it.
     */
    private val initialTransform = Transform()
    /**
     * Holds only the gesture segment in progress; baseTransform holds the finished segments and
     * displayTransform holds what is on screen.
     */
    private val userTransform = Transform()
    private val baseTransform = Transform()
    private val displayTransform = Transform()
    private val constrainedTransform = Transform()
    private val unconstrainedTransform = Transform()
    private val tmpTransform = Transform()

    /**
     * Pointer coordinates from the latest move event, indexed by pointer index.
     */
    private var xs = FloatArray(0)
    private var ys = FloatArray(0)
    /**
     * Centroid x, centroid y and mean pointer distance from the centroid at the start of the
     * current gesture segment.
     */
    private var origin = FloatArray(3)
    /**
     * Set whenever the pointer set changes, so the next move starts a new segment and the image
     * does not jump to a new centroid.
     */
    private var originNeedsUpdate = true

    private val tmpMatrix = Matrix()
    private val tmpRect = RectF()

    /**
     * Bounds on the combined s of baseTransform and userTransform, enforced in
     * updateConstrainedTransform.
     */
    private val minScale = 1.0f
    private var maxScale = 5.0f

    init {
        imageView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, evt: MotionEvent): Boolean {
                when (evt.getActionMasked()) {
                    MotionEvent.ACTION_DOWN -> {
                        if (evt.pointerCount >= 1) {
                            originNeedsUpdate = true
                        }
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        if (evt.pointerCount >= 1) {
                            originNeedsUpdate = true
                        }
                    }
                    // If more fingers remain, the gesture restarts from a new origin; otherwise
                    // the image snaps to its clamped position.
                    MotionEvent.ACTION_UP -> {
                        if (evt.pointerCount > 1) {
                            originNeedsUpdate = true
                        } else {
                            animateToConstrainedTransform()
                        }
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        if (evt.pointerCount > 1) {
                            originNeedsUpdate = true
                        } else {
                            animateToConstrainedTransform()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (evt.pointerCount >= 1) {
                            updateCoords(evt)
                            // Folds the finished segment into baseTransform and clears
                            // userTransform, so later moves are measured from the new origin.
                            if (originNeedsUpdate) {
                                updateCentroidAndDistance(origin)
                                baseTransform.concat(userTransform)
                                userTransform.reset()
                                originNeedsUpdate = false
                            } else {
                                val temp = FloatArray(3)
                                updateCentroidAndDistance(temp)
                                val dx = temp[0] - origin[0]
                                val dy = temp[1] - origin[1]
                                val distance = temp[2]
                                // For example, a mean spread of 100 at the origin and 150 now
                                // gives 1.5. A single finger has spread 0, so this gives 1 and the
                                // finger only pans.
                                val scale = if (origin[2] == 0.0f) 1.0f else (distance / origin[2])
                                userTransform.s = scale
                                // The origin centroid is the pivot, and the centroid's shift since
                                // then is the offset.
                                userTransform.x0 = origin[0]
                                userTransform.y0 = origin[1]
                                userTransform.tx = dx
                                userTransform.ty = dy
                                updateImageMatrix()
                            }
                        }
                    }
                }

                // Forward the event to the gesture detector so double taps are recognised.
                gestureDetector.onTouchEvent(evt)

                // Consume the event unless the pager is scrolling.
                return !scrolling
            }
        })

        // Recomputes the fit before each draw and rebuilds the matrix only when the fit has
        // changed; returning true lets the draw go ahead.
        imageView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                tmpTransform.set(initialTransform)
                updateInitialTransform()
                if (tmpTransform != initialTransform) {
                    updateImageMatrix()
                }
                return true
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrolling = state != ViewPager.SCROLL_STATE_IDLE
            }
        })
    }

    private val gestureDetector : GestureDetector = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(evt: MotionEvent?): Boolean {
            if (evt != null) {
                userTransform.reset()
                // Toggles the zoom: from display s 1 it picks 3, reaching 3 in total; from display
                // s 4 it picks 0.25, reaching 1. The tap point is the pivot.
                userTransform.s = if (displayTransform.s > 2.0f) (1.0f / displayTransform.s) else (3.0f / displayTransform.s)
                userTransform.x0 = evt.x
                userTransform.y0 = evt.y
                updateConstrainedTransform()
                animateToConstrainedTransform()
            }
            return true
        }
    })

    private fun updateInitialTransform() {
        val dw = imageView.drawable.intrinsicWidth.toFloat()
        val dh = imageView.drawable.intrinsicHeight.toFloat()
        val w = imageView.width.toFloat()
        val h = imageView.height.toFloat()
        // For example, a 1000×500 drawable in a 500×500 view gives scale 0.5, tx 0 and ty 125, so
        // the image is letterboxed vertically.
        val scale = Math.min(w / dw, h / dh)
        initialTransform.s = scale
        initialTransform.tx = (w - dw * scale) / 2.0f
        initialTransform.ty = (h - dh * scale) / 2.0f
    }

    private fun updateConstrainedTransform() {
        val dw = imageView.drawable.intrinsicWidth.toFloat()
        val dh = imageView.drawable.intrinsicHeight.toFloat()
        val w = imageView.width.toFloat()
        val h = imageView.height.toFloat()
        // Clamps the combined value to [1, 5]. For example, base 2 and user 3 give 6, which
        // becomes 5, so constrainedTransform.s becomes 2.5.
        val scale = Math.min(Math.max(baseTransform.s * userTransform.s, minScale), maxScale)
        constrainedTransform.set(userTransform)
        constrainedTransform.s = scale / baseTransform.s

        // Maps the drawable's bounds through initial, base and constrained transforms to find
        // where the image would land on screen.
        initialTransform.toMatrix(tmpMatrix)
        baseTransform.postApply(tmpMatrix)
        constrainedTransform.postApply(tmpMatrix)
        tmpRect.set(0f, 0f, dw, dh)
        tmpMatrix.mapRect(tmpRect)

        // An image narrower than the view is centred; a wider one is shifted to close any gap at
        // an edge. For example, with w 500 and bounds 20..700, dx is -20.
        var dx = when {
            tmpRect.width() <= w -> w / 2 - tmpRect.centerX()
            tmpRect.left > 0 -> -tmpRect.left
            tmpRect.right < w -> w - tmpRect.right
            else -> 0f
        }

        var dy = when {
            tmpRect.height() <= h -> h / 2 - tmpRect.centerY()
            tmpRect.top > 0 -> -tmpRect.top
            tmpRect.bottom < h -> h - tmpRect.bottom
            else -> 0f
        }

        constrainedTransform.tx += dx
        constrainedTransform.ty += dy

        // Turns the base-relative result into a whole transform, comparable with displayTransform
        // and ready to become baseTransform.
        tmpTransform.set(baseTransform)
        tmpTransform.concat(constrainedTransform)
        constrainedTransform.set(tmpTransform)
    }

    fun animateToConstrainedTransform() {
        // The animation runs from what is shown to the clamped target, each composed after the
        // initial fit.
        val fromMatrix = Matrix()
        val toMatrix = Matrix()
        initialTransform.toMatrix(fromMatrix)
        displayTransform.postApply(fromMatrix)
        initialTransform.toMatrix(toMatrix)
        constrainedTransform.postApply(toMatrix)

        // If the image is already at the target, no animator is started.
        val shouldAnimate = constrainedTransform != displayTransform
        if (shouldAnimate) {
            Log.d("FOTM", "ANIMATING from $fromMatrix to $toMatrix")
            ObjectAnimator.ofObject(imageView, "imageMatrix", MatrixEvaluator(), fromMatrix, toMatrix)
                .setDuration(200)
                .apply { interpolator = DecelerateInterpolator() }
                .start()
        }

        // State jumps to the target at once, while the animator only changes what is drawn, so the
        // next gesture starts from the target.
        baseTransform.set(constrainedTransform)
        displayTransform.set(constrainedTransform)
        userTransform.reset()

        // The pager may take swipes only while the image is unzoomed, that is, when s is within
        // 0.001 of 1.
        viewPager.touchEnabled = Math.abs(1.0f - displayTransform.s) < 0.001
    }

    /**
     * Runs on each move and each refit; it needs drawable and view sizes, which
     * updateInitialTransform reads.
     */
    private fun updateImageMatrix() {
        updateInitialTransform()
        unconstrainedTransform.set(baseTransform)
        unconstrainedTransform.concat(userTransform)
        updateConstrainedTransform()

        // Mix the current transform with the unconstrained transform for extra elasticity.
        displayTransform.set(constrainedTransform)
        // Blending in part of the unclamped transform lets the image stretch past the limits and
        // edges while the finger holds it.
        displayTransform.mix(unconstrainedTransform, 0.2f)

        Log.d("FOTM", "base: ${baseTransform}")
        Log.d("FOTM", "user: ${userTransform}")
        Log.d("FOTM", "display: ${displayTransform}")

        displayTransform.toMatrix(tmpMatrix)
        initialTransform.preApply(tmpMatrix)

        Log.d("FOTM", "matrix: $tmpMatrix")
        imageView.setImageMatrix(tmpMatrix)

        viewPager.touchEnabled = Math.abs(1.0f - displayTransform.s) < 0.001
    }

    private fun updateCoords(evt: MotionEvent) {
        // Arrays are reallocated only when the pointer count changes.
        if (xs.size != evt.pointerCount) {
            xs = FloatArray(evt.pointerCount)
            ys = FloatArray(evt.pointerCount)
        }
        for (i in 0 until evt.pointerCount) {
            xs[i] = evt.getX(i)
            ys[i] = evt.getY(i)
            Log.d("FOTM", "${xs[i]}, ${ys[i]}")
        }
    }

    /**
     * Writes into z the centroid x, the centroid y and the mean distance of pointers from it; one
     * pointer gives distance 0.
     */
    private fun updateCentroidAndDistance(z: FloatArray) {
        val xc = xs.average().toFloat()
        val yc = ys.average().toFloat()
        val temp = ArrayList<Float>(10)
        for (i in xs.indices) {
            temp.add(Math.sqrt(((xs[i] - xc) * (xs[i] - xc) + (ys[i] - yc) * (ys[i] - yc)).toDouble()).toFloat())
        }
        val distance = temp.average().toFloat()
        z[0] = xc
        z[1] = yc
        z[2] = distance
    }
}
