/*
 * Represents a uniform scale about pivot (x0, y0), then a translation (tx, ty). It can be written
 * into an Android Matrix, composed with a transform applied after it, rewritten so the pivot is
 * the origin, or blended linearly with another transform.
 */
package au.com.minofen.fishesofthemaldives.util

import android.graphics.Matrix

data class Transform(var s: Float = 1f, var x0: Float = 0f, var y0: Float = 0f, var tx: Float = 0f, var ty: Float = 0f) {

    fun set(t: Transform) {
        s = t.s
        x0 = t.x0
        y0 = t.y0
        tx = t.tx
        ty = t.ty
    }

    fun reset() {
        s = 1f
        x0 = 0f
        y0 = 0f
        tx = 0f
        ty = 0f
    }

    fun toMatrix(m: Matrix) {
        m.reset()
        postApply(m)
    }

    fun postApply(m: Matrix) {
        m.postScale(s, s, x0, y0)
        m.postTranslate(tx, ty)
    }

    fun preApply(m: Matrix) {
        m.preTranslate(tx, ty)
        m.preScale(s, s, x0, y0)
    }

    fun concat(t: Transform) {
        normalize()
        // Maps p to t.s·(s·p + tx − t.x0) + t.x0 + t.tx. For example, tx=2, t.s=2, t.x0=1 and
        // t.tx=0 give 3.
        tx = t.tx + t.x0 * (1 - t.s) + tx * t.s
        ty = t.ty + t.y0 * (1 - t.s) + ty * t.s
        s *= t.s
    }

    // Folds the scale pivot into the translation so that the pivot becomes the origin
    fun normalize() {
        tx += x0 * (1 - s)
        ty += y0 * (1 - s)
        x0 = 0f
        y0 = 0f
    }

    /**
     * The pivot is left unchanged, so only scale and translation blend; q=0 keeps this and q=1
     * takes t's values.
     */
    fun mix(t: Transform, q: Float) {
        s = s * (1 - q) + t.s * q
        tx = tx * (1 - q) + t.tx * q
        ty = ty * (1 - q) + t.ty * q
    }

}
