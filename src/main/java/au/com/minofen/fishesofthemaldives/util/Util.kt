/*
 * Helpers for formatting distances and dates, turning plain text into styled spans (URL links,
 * italics between asterisks), loading bundled images, building inset list dividers, and showing or
 * hiding the soft keyboard. The functions are independent of one another; the only shared state is
 * the module-level formatters.
 */
package au.com.minofen.fishesofthemaldives.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.DividerItemDecoration

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat

const val TAP_DELAY_MS = 100L

/**
 * At most two decimal places, so 1234.5678 prints as 1,234.57 in an English locale.
 */
private val distanceNumberFormat: DecimalFormat = DecimalFormat().apply {
    maximumFractionDigits = 2
}

fun formatDistance(metres: Double): String {
    if (metres == 0.0) return "0m"
    // Picks the unit from the thresholds: 0.005 m is under 0.01, giving "5mm"; 1500 m gives 1500 ×
    // 0.001, so "1.5km".
    val (unit, mult) = when {
        metres < 0.01 -> Pair("mm", 1000.0)
        metres < 1 -> Pair("cm", 100.0)
        metres < 1000 -> Pair("m", 1.0)
        else -> Pair("km", 0.001)
    }
    return distanceNumberFormat.format(metres * mult) + unit
}

val isoDateFormat = SimpleDateFormat("yyyy-MM-dd")

val longDateFormat: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG)

fun linkifyString(string: SpannableString): SpannableString {
    val linkRegex = Regex("https?://[^\\s]+")
    val spannableString = SpannableString(string)
    for (link in linkRegex.findAll(string)) {
        // Regex ranges are inclusive but setSpan takes an exclusive end, hence the +1.
        spannableString.setSpan(URLSpan(link.value), link.range.start, link.range.endInclusive + 1, 0)
    }
    return spannableString
}

// Italicises text wrapped in asterisks, dropping the asterisks.
fun styleString(str: String): SpannableString {
    Log.d("FOTM", str)
    val builder = SpannableStringBuilder()
    var startRange = Regex("\\*[^\\s]")
    var endRange = Regex("[^\\s]\\*")

    var currentPos = 0
    while (true) {
        // The start match is the asterisk plus the next character, so endInclusive lands on the
        // first character to italicise, not the asterisk.
        val start = startRange.find(str, currentPos)
        if (start != null) {
            builder.append(str.substring(currentPos, start.range.start))
            currentPos = start.range.endInclusive
            val end = endRange.find(str, currentPos)
            if (end != null) {
                val spanStart = builder.length
                // endInclusive of the end match is the closing asterisk, so the substring stops
                // just before it. For "a *bc* d" this takes "bc" and yields "a bc d" with "bc"
                // italic.
                val styledText = str.substring(currentPos, end.range.endInclusive)
                Log.d("FOTM", styledText)
                builder.append(styledText)
                builder.setSpan(StyleSpan(Typeface.ITALIC), spanStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                currentPos = end.range.endInclusive + 1
            } else {
                // With no closing asterisk, the rest is appended plain, but the opening asterisk
                // is still dropped.
                builder.append(str.substring(currentPos))
                break
            }
        } else {
            builder.append(str.substring(currentPos))
            break
        }
    }
    return SpannableString(builder)
}

fun imageURL(filename: String): String {
    return "https://cdn.example/fotm/images/full/$filename"
}

fun localImageBitmap(context: Context, size: String, filename: String): Bitmap? = try {
    // `use` closes the asset stream even if decoding throws.
    context.assets.open("images/$size/$filename").use { BitmapFactory.decodeStream(it) }

} catch (e: Exception) {
    Log.e("FOTM", "Failed to load image", e)
    null
}

fun dividerWithInset(context: Context, left: Int, top: Int, right: Int, bottom: Int): DividerItemDecoration {
    val attrs = intArrayOf(android.R.attr.listDivider)
    val typedArray = context.obtainStyledAttributes(attrs)
    val divider = typedArray.getDrawable(0)
    val insetDivider = InsetDrawable(divider, left, top, right, bottom)
    // Recycled only after the drawable has been taken out.
    typedArray.recycle()
    val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    itemDecoration.setDrawable(insetDivider)
    return itemDecoration
}

fun View.focusAndShowKeyboard() {
    // Focus is requested first so that the view is the target the input method shows for.
    requestFocus()
    val imgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imgr?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(activity: Activity) {
    val imgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    val view: View? = activity.currentFocus
    // The window token comes from the focused view, so nothing happens when no view has focus.
    if (imgr != null && view != null) imgr.hideSoftInputFromWindow(view.windowToken, 0)
}
