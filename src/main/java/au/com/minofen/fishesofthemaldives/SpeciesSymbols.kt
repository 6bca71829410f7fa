/*
 * Shows a species' symbols (depth range, maximum length or width, IUCN status, distribution, book
 * page) in a grid, each symbol paired with a text label. Setting either species or showLabels
 * calls update. update moves the children into a new grid shape only when showLabels has changed,
 * then fills the symbols from the species and hides the ones it has no data for. With labels, each
 * pair takes one row, with the symbol in column 0 and the label in column 1. Without labels, the
 * symbols fill row 0 and every label is hidden.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.GridLayout
import android.widget.TextView

import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.util.formatDistance

class SpeciesSymbols @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : GridLayout(context, attrs, defStyle) {
    init {
        // The layout must be inflated here, because update finds its symbol and label views by id
        // among these children.
        inflate(context, R.layout.species_symbols, this)
    }

    var showLabels: Boolean = false
        set(value) {
            // Only a real change marks the grid for rearranging, so setting the same value again
            // does nothing.
            if (field != value) {
                layoutNeedsUpdating = true
                field = value
                update()
            }
        }

    var species: Species? = null
        set(value) {
            // Every assignment refreshes the view, even when the species is unchanged or null.
            field = value
            update()
        }

    private var layoutNeedsUpdating = false

    data class SymbolPair(val symbolView: SymbolView, val labelView: TextView)

    private fun setCell(
        view: View,
        column: Int,
        row: Int,
        alignment: Alignment
    ) {
        /**
         * If the view's params are not GridLayout params, the safe cast gives null and the view
         * keeps its cell. Otherwise the same params object gets new specs and is assigned back to
         * the view.
         */
        view.layoutParams = (view.layoutParams as? LayoutParams).apply {
            this?.columnSpec = spec(column, alignment)
            this?.rowSpec = spec(row, CENTER)
        }
    }

    private fun update() {
        val symbolPairs = listOf(
            SymbolPair(
                findViewById(R.id.depthSymbol),
                findViewById<TextView>(R.id.depthLabel)
            ),
            SymbolPair(
                findViewById(R.id.lengthSymbol),
                findViewById<TextView>(R.id.lengthLabel)
            ),
            SymbolPair(
                findViewById(R.id.statusSymbol),
                findViewById<TextView>(R.id.statusLabel)
            ),
            SymbolPair(
                findViewById(R.id.distributionSymbol),
                findViewById<TextView>(R.id.distributionLabel)
            ),
            SymbolPair(
                findViewById(R.id.pageSymbol),
                findViewById<TextView>(R.id.pageLabel)
            )
        )

        if (layoutNeedsUpdating) {
            // With five pairs, both counts first widen to 10, so every cell index used by either
            // arrangement fits while the children move.
            rowCount = 2 * symbolPairs.size
            columnCount = 2 * symbolPairs.size

            if (showLabels) {
                // symbols in first column/labels beside them

                symbolPairs.forEachIndexed { i, pair ->
                    setCell(pair.symbolView, 0, i, CENTER)
                    setCell(pair.labelView, 1, i, LEFT)
                }

                // With five pairs, the grid becomes 5 rows by 2 columns.
                rowCount = symbolPairs.size
                columnCount = 2
            } else {
                // symbols in row/labels in row below

                symbolPairs.forEachIndexed { i, pair ->
                    setCell(pair.symbolView, i, 0, LEFT)
                    setCell(pair.labelView, i, 1, LEFT)
                }

                // With five pairs, the grid becomes 5 columns by 2 rows.
                columnCount = symbolPairs.size
                rowCount = 2
            }
        }

        // A null species leaves the symbols showing whatever they held before.
        species?.also {
            // Depth is hidden only when the maximum is missing, since a missing minimum can still
            // be shown.
            if (it.maxDepthMetres == null) {
                findViewById<SymbolView>(R.id.depthSymbol).visibility = GONE
            } else {
                findViewById<SymbolView>(R.id.depthSymbol).apply {
                    // A missing minimum depth shows as 0, e.g. "0-30m".
                    text = "${it.minDepthMetres ?: 0}-${it.maxDepthMetres}m"
                    visibility = VISIBLE
                }
                findViewById<TextView>(R.id.depthLabel).text = "Depth range"
            }

            val maxLength = it.maxLength
            val maxWidth = it.maxWidth

            // Length takes precedence over width, so width appears only when length is null.
            when {
                maxLength != null -> {
                    findViewById<SymbolView>(R.id.lengthSymbol).apply {
                        // The value is divided by 1000 before formatting, e.g. 1500 is passed as
                        // 1.5.
                        text = formatDistance((maxLength / 1000.0))
                        // The same view may have shown a width earlier with a black shape, so its
                        // plain colours are restored here.
                        shapeBackgroundColor = null
                        setTextColor(Color.BLACK)
                        visibility = VISIBLE
                    }
                    findViewById<TextView>(R.id.lengthLabel).text = "Maximum length"
                }
                maxWidth != null -> {
                    findViewById<SymbolView>(R.id.lengthSymbol).apply {
                        text = formatDistance((maxWidth / 1000.0))
                        // Width uses inverted colours, a black shape with white text, to set it
                        // apart from length.
                        shapeBackgroundColor = Color.BLACK
                        setTextColor(Color.WHITE)
                        visibility = VISIBLE
                    }
                    findViewById<TextView>(R.id.lengthLabel).text = "Maximum width"
                }
                else -> {
                    findViewById<SymbolView>(R.id.lengthSymbol).visibility = GONE
                }
            }

            val iucnStatus = it.iucnStatus
            if (iucnStatus != null) {
                findViewById<SymbolView>(R.id.statusSymbol).apply {
                    text = iucnStatus.code
                    shapeBackgroundColor = iucnStatus.color
                    visibility = VISIBLE
                }
                // The label joins a fixed prefix with the status description.
                findViewById<TextView>(R.id.statusLabel).text = "IUCN Status - ${iucnStatus.description}"
            } else {
                findViewById<SymbolView>(R.id.statusSymbol).visibility = GONE
            }

            // The distribution symbol never has its visibility changed, so it shows the raw code
            // as it is.
            findViewById<SymbolView>(R.id.distributionSymbol).text = it.distribution

            // Codes not in this list get an empty label, e.g. "X" gives "".
            findViewById<TextView>(R.id.distributionLabel).text = when (it.distribution) {
                "M" -> "Maldives"
                "IP" -> "Indo-Pacific"
                "IO" -> "Indian Ocean"
                "IWP" -> "Indo-West Pacific"
                "CIO" -> "Central Indian Ocean"
                "WIO" -> "Western Indian Ocean"
                "CG" -> "Circumglobal"
                "WW" -> "Worldwide"
                else -> ""
            }

            val bookPageNumber = it.bookPageNumber
            if (bookPageNumber != null) {
                findViewById<SymbolView>(R.id.pageSymbol).apply {
                    text = bookPageNumber.toString()
                    visibility = VISIBLE
                }
                findViewById<TextView>(R.id.pageLabel).text = "Page in book"
            } else {
                findViewById<SymbolView>(R.id.pageSymbol).visibility = GONE
            }
        }

        // This runs even with a null species. A label is shown only when labels are on and its
        // symbol is visible.
        symbolPairs.forEach { p ->
            p.labelView.visibility = when (showLabels) {
                true -> p.symbolView.visibility
                else -> GONE
            }
        }
    }
}
