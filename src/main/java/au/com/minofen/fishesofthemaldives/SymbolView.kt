/*
 * Draws a text label inside an outlined shape: a down-pointing tag, hexagon, octagon, ellipse or
 * book, chosen by a styled attribute. Every size comes from the cap height of the current text
 * paint. Measurement turns that unit into the view's width and height unless a dimension is set
 * exactly, and the outline is built from the same unit at the view's actual size. The outline path
 * is cached and rebuilt only when the view's width or height changes. Each draw fills the path
 * with an optional colour, strokes it in black, then lets the text view draw the text on top.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

class SymbolView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {

    /**
     * Attribute values are matched to these names with underscores removed and case ignored, so
     * "downTag" or "DOWNTAG" selects DOWN_TAG.
     */
    enum class SymbolShape {
        DOWN_TAG,
        HEXAGON,
        OCTAGON,
        ELLIPSE,
        BOOK
    }

    /**
     * Fill colour for the shape, read on every draw; when null, only the black outline is drawn.
     */
    var shapeBackgroundColor: Int? = null

    /**
     * Only init assigns this, so the shape stays fixed for the life of the view.
     */
    private var shape = SymbolShape.DOWN_TAG

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SymbolView,
            0, 0
        )
            .apply {
                try {
                    // Matches the attribute value against the enum name without underscores, ignoring case
                    shape = SymbolShape.values().find {
                        // If the attribute is absent, the fallback "downTag" selects DOWN_TAG; an
                        // unknown value matches nothing and keeps the current shape.
                        it.name.replace("_", "")
                            .equals(getString(R.styleable.SymbolView_shape) ?: "downTag", true)
                    } ?: shape
                } finally {
                    // Recycling in finally releases the typed array even if reading the attribute
                    // throws.
                    recycle()
                }
            }

        // Every outline is built around the view's centre, so centred gravity keeps the text in
        // the middle of the shape.
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

    }

    /**
     * The height of the bounds of "A" in the current text paint; changing the text size therefore
     * rescales the whole shape.
     */
    private fun capHeight(): Int {
        paint.getTextBounds("A", 0, 1, tmpRect)
        return tmpRect.height()
    }

    /**
     * Scratch objects reused by measuring and drawing; each getTextBounds call overwrites tmpRect.
     */
    private val tmpRect = Rect()
    private val tmpPaint = Paint()
    private val tmpRectF = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val specWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        val specHeightMode = MeasureSpec.getMode(heightMeasureSpec)

        // If either dimension is exact, TextView measures both, and the shape is later drawn to
        // whatever size results.
        if (specWidthMode == MeasureSpec.EXACTLY || specHeightMode == MeasureSpec.EXACTLY
        ) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Example with cap height 20: margin 4, strokeWidth 2, so height = 8 + 8 + 60 = 76.
        val margin = capHeight().times(0.2).roundToInt()
        val strokeWidth = capHeight().times(0.1).roundToInt()

        val height = margin.times(2) + strokeWidth.times(4) + capHeight().times(3)
        var bgWidth = 0
        // DOWN_TAG and HEXAGON widths fit the sample strings "1-1000m" and "90cm" plus padding.
        // The other shapes use fixed multiples of cap height that computePath reuses, so the
        // outline fills the measured width; with cap 20 these are ellipse 56, octagon 48 and book
        // 64.
        when (shape) {
            SymbolShape.DOWN_TAG -> {
                paint.getTextBounds("1-1000m", 0, 7, tmpRect)
                bgWidth = tmpRect.width() + margin.times(2) + strokeWidth.times(2)
            }
            SymbolShape.HEXAGON -> {
                paint.getTextBounds("90cm", 0, 4, tmpRect)
                bgWidth = tmpRect.width() + capHeight().times(2) + strokeWidth.times(2)
            }
            SymbolShape.ELLIPSE -> bgWidth = capHeight().times(2.8).roundToInt()
            SymbolShape.OCTAGON -> bgWidth = capHeight().times(2.4).roundToInt()
            SymbolShape.BOOK -> bgWidth = capHeight().times(3.2).roundToInt()
        }

        // AT_MOST clamps each size to the parent's limit; UNSPECIFIED keeps the computed size.
        setMeasuredDimension(
            if (specWidthMode == MeasureSpec.AT_MOST) min(
                bgWidth,
                MeasureSpec.getSize(widthMeasureSpec)
            ) else bgWidth,
            if (specHeightMode == MeasureSpec.AT_MOST) min(
                height,
                MeasureSpec.getSize(heightMeasureSpec)
            ) else height
        )
    }

    /**
     * The shape is drawn before super.onDraw, so the text appears above the fill and the outline.
     */
    override fun onDraw(canvas: Canvas?) {
        val cachedPath = path()
        // Without a path or a canvas, only the text is drawn.
        if (cachedPath == null || canvas == null) {
            super.onDraw(canvas)
            return
        }
        // tmpPaint is shared between draws, so reset clears the colour, style and stroke left by
        // the previous frame.
        tmpPaint.reset()
        val save = canvas.save()
        try {
            // Shifts the fill and outline 2 pixels down; restoreToCount undoes the shift before
            // the text is drawn.
            canvas.translate(0f, 2f)
            shapeBackgroundColor?.run {
                tmpPaint.color = this
                tmpPaint.style = Paint.Style.FILL
                canvas.drawPath(cachedPath, tmpPaint)
            }
            tmpPaint.color = Color.BLACK
            // Cap height × 0.15 rounded to the nearest whole number, e.g. 3 for cap 20.
            // computePath insets by half this width so the stroke stays inside the view.
            val strokeWidth = Math.rint(capHeight().toDouble().times(0.15))
            tmpPaint.strokeWidth = strokeWidth.toFloat()
            tmpPaint.style = Paint.Style.STROKE
            canvas.drawPath(cachedPath, tmpPaint)
        } finally {
            canvas.restoreToCount(save)
        }
        super.onDraw(canvas)
    }

    /**
     * The size cachedPath was built for; path() compares it with the current size.
     */
    private var cachedPathWidth = 0
    private var cachedPathHeight = 0
    private var cachedPath: Path? = null

    /**
     * Rebuilds the outline when there is none yet or when the view's width or height differs from
     * the size it was built for.
     */
    private fun path(): Path? {
        if (cachedPath == null || cachedPathHeight != this.height || cachedPathWidth != this.width) {
            cachedPath = computePath()
            cachedPathHeight = this.height
            cachedPathWidth = this.width
        }
        return cachedPath
    }

    /**
     * Builds the outline for the current shape in view coordinates, centred on the view and inset
     * by half the stroke width.
     */
    private fun computePath(): Path {
        val w = width
        val h = height

        paint.getTextBounds("A", 0, 1, tmpRect)
        val capHeight = tmpRect.height()
        val margin = Math.rint(capHeight.toDouble().times(0.2)).toFloat()
        val strokeWidth = Math.rint(capHeight.toDouble().times(0.15)).toFloat()
        val unitX = capHeight.toFloat()
        // Used only by the book shape, where it moves the corners inward vertically and sets the
        // depth of the page curves.
        val arcControlLength = Math.rint(capHeight.toDouble().times(0.3)).toFloat()

        fun computeHexagon(): Path {
            val path = Path()
            // Example with cap 20, margin 4, stroke 3: halfHeight = (20 + 8 + 3) / 2 = 15.5, so
            // the hexagon is 31 tall and each pointed end slopes in 15.5 pixels at 45 degrees.
            val halfHeight = (unitX + margin * 2 + strokeWidth).div(2)
            // Starts at the left point and runs clockwise: up to the top edge, across to the right
            // point, along the bottom edge and back.
            path.moveTo(strokeWidth.div(2), h.div(2f))
            path.lineTo(strokeWidth.div(2) + halfHeight, h.div(2f) - halfHeight)
            path.lineTo(w - strokeWidth.div(2) - halfHeight, h.div(2f) - halfHeight)
            path.lineTo(w - strokeWidth.div(2), h.div(2f))
            path.lineTo(w - strokeWidth.div(2) - halfHeight, h.div(2f) + halfHeight)
            path.lineTo(strokeWidth.div(2) + halfHeight, h.div(2f) + halfHeight)
            path.close()
            return path
        }

        fun computeOctagon(): Path {
            // Chosen so the outer half-extent, 3 × unitY plus half the stroke, equals half the
            // measured width of 2.4 × cap. With cap 20 and stroke 3, unitY = 7.5 and 22.5 + 1.5 =
            // 24 = 48 / 2.
            val unitY = ((unitX * 2.4f - strokeWidth) / 6)

            val path = Path()

            // Vertices run clockwise from the left end of the top edge. Each straight edge spans
            // ±(unitY + stroke / 2) about the centre, and the diagonals join them.
            path.moveTo(
                w.div(2f) - unitY - strokeWidth.div(2),
                h.div(2f) - unitY * 3
            )
            path.lineTo(
                w.div(2f) + unitY + strokeWidth.div(2),
                h.div(2f) - unitY * 3
            )
            path.lineTo(
                w.div(2f) + unitY * 3,
                h.div(2f) - unitY - strokeWidth.div(2)
            )
            path.lineTo(
                w.div(2f) + unitY * 3,
                h.div(2f) + unitY + strokeWidth.div(2)
            )
            path.lineTo(
                w.div(2f) + unitY + strokeWidth.div(2),
                h.div(2f) + unitY * 3
            )
            path.lineTo(
                w.div(2f) - unitY - strokeWidth.div(2),
                h.div(2f) + unitY * 3
            )
            path.lineTo(
                w.div(2f) - unitY * 3,
                h.div(2f) + unitY + strokeWidth.div(2)
            )
            path.lineTo(
                w.div(2f) - unitY * 3,
                h.div(2f) - unitY - strokeWidth.div(2)
            )
            path.close()
            return path
        }

        fun computeEllipse(): Path {
            val path = Path()
            // Semi-axes of 1.4 and 1.1 cap heights give an ellipse 2.8 by 2.2 cap heights,
            // matching the measured ellipse width.
            val aCentered = 1.4f * unitX
            val bCentered = unitX.times(1.1f)

            // The bounds are inset by half the stroke and rounded up to whole pixels. With w 56,
            // cap 20 and stroke 3, left = ceil(1.5) = 2 and right = ceil(54.5) = 55.
            tmpRectF.set(
                ceil(w.div(2f) - aCentered + strokeWidth.div(2)).toFloat(),
                ceil((h / 2f - bCentered + strokeWidth / 2)).toFloat(),
                ceil((w.div(2f) + aCentered) - strokeWidth.div(2)).toFloat(),
                ceil((h / 2f + bCentered) - strokeWidth.div(2)).toFloat()
            )

            path.addOval(tmpRectF, Path.Direction.CW)
            return path
        }

        fun computeBook(): Path {
            // Subtracting the stroke lets the outline, with half a stroke on each side, fit the
            // measured 3.2 × cap width. midPointY is half of a 2.8 × cap height.
            val width =
                (3.2f * unitX - strokeWidth)
            val midPointY = (2.8f * unitX - strokeWidth) / 2

            val path = Path()
            // Top corners are lowered and bottom corners raised by arcControlLength, which leaves
            // room for the curved page edges.
            val pathLT =
                PointF(w.div(2f) - width.div(2), h.div(2f) - midPointY + arcControlLength)
            val pathRT =
                PointF(w.div(2f) + width.div(2), h.div(2f) - midPointY + arcControlLength)
            val pathRB =
                PointF(w.div(2f) + width.div(2), h.div(2f) + midPointY - arcControlLength)
            val pathLB =
                PointF(w.div(2f) - width.div(2), h.div(2f) + midPointY - arcControlLength)

            val dX = width.times(0.15f)

            path.moveTo(
                pathLT.x,
                pathLT.y
            )


            // The top edge is two curves meeting at the horizontal centre at corner height. Their
            // control points reach arcControlLength above, so each page edge bows upward toward
            // the middle.
            path.cubicTo(
                w.div(2f) - dX,
                pathLT.y + arcControlLength.div(4),
                w.div(2f) - width.times(0.2f),
                pathLT.y - arcControlLength,
                w.div(2f),
                pathLT.y
            )

            path.cubicTo(
                w.div(2f) + width.times(0.2f),
                pathLT.y - arcControlLength,
                w.div(2f) + dX,
                pathRT.y + arcControlLength.div(4),
                pathRT.x,
                pathRT.y
            )

            // A straight right edge, then two bottom curves meeting at the centre with control
            // points above and below corner height; close() draws the straight left edge.
            path.lineTo(pathRB.x, pathRB.y)

            path.cubicTo(
                w.div(2f) + dX,
                pathRB.y - arcControlLength.div(2),
                w.div(2f) + width.times(0.1f),
                pathRB.y + arcControlLength.div(2),
                w.div(2f),
                pathRB.y
            )

            path.cubicTo(
                w.div(2f) - width.times(0.1f),
                pathRB.y + arcControlLength.div(2),
                w.div(2f) - dX,
                pathLB.y - arcControlLength.div(2),
                pathLB.x,
                pathLB.y
            )
            path.close()
            return path
        }

        return when (shape) {
            SymbolShape.HEXAGON -> computeHexagon()
            SymbolShape.OCTAGON -> computeOctagon()
            SymbolShape.ELLIPSE -> computeEllipse()
            // A box from one stroke plus one cap height below the top, down to just below the
            // middle, with a point centred beneath it.
            SymbolShape.DOWN_TAG -> {

                val path = Path()
                path.moveTo(
                    strokeWidth.div(2),
                    strokeWidth.times(1) + capHeight
                )
                path.lineTo(
                    w - strokeWidth.div(2),
                    strokeWidth.times(1) + capHeight
                )
                // Box bottom y = (h + cap + stroke) / 2 + margin. With h 76, cap 20, stroke 3 and
                // margin 4 this is 53.5; the point spans centre ± cap and reaches h − stroke = 73.
                path.lineTo(
                    w - strokeWidth.div(2),
                    (h + capHeight + strokeWidth).div(2) + margin
                )
                path.lineTo(
                    w.div(2f) + capHeight,
                    (h + capHeight + strokeWidth).div(2) + margin
                )
                path.lineTo(
                    w.div(2f),
                    h - strokeWidth
                )
                path.lineTo(
                    w.div(2f) - capHeight,
                    (h + capHeight + strokeWidth).div(2) + margin
                )
                path.lineTo(
                    strokeWidth.div(2),
                    (h + capHeight + strokeWidth).div(2) + margin
                )
                path.close()
                path
            }
            SymbolShape.BOOK -> computeBook()
        }
    }
}
