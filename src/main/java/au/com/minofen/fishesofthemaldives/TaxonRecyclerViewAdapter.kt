/*
 * Shows a list of taxa as rows inflated from taxon_item. Each row has the common name followed by
 * its species count, an optional scientific name and an optional symbol image. Binding stores the
 * row's taxon in the row view's tag, and one shared click listener reads it back and passes it to
 * the listener as a family selection after TAP_DELAY_MS.
 */
package au.com.minofen.fishesofthemaldives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.Taxon
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.localImageBitmap

class TaxonRecyclerViewAdapter(
    private val taxa: List<Taxon>,
    private val listener: GroupFragment.GroupFragmentInteractionListener?
) : RecyclerView.Adapter<TaxonRecyclerViewAdapter.ViewHolder>() {

    /**
     * Views are looked up as nullable, so a layout without one of these IDs just leaves that field
     * unset.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val commonName = view.findViewById<TextView?>(R.id.common_name)
        val scientificName = view.findViewById<TextView?>(R.id.scientific_name)
        val symbolImage = view.findViewById<ImageView?>(R.id.symbol)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.taxon_item, parent, false)
        )
    }

    /**
     * The listener depends on onBindViewHolder having stored a Taxon in the view tag. The callback
     * runs after TAP_DELAY_MS and does nothing when listener is null.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            view.postDelayed({
                listener?.onFamilySelected(view.tag as Taxon)
            }, TAP_DELAY_MS)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val taxon = taxa[position]
        val context = holder.view.context

        // The count is fetched from the database on every bind; a count of 12 appends " (12)".
        val speciesCount = GuideDatabase.getInstance(context).speciesCount(taxon)
        holder.commonName?.text =
            taxon.commonName + " (${speciesCount})"

        // Visibility is set in both branches because a recycled row may carry the other state.
        if (taxon.scientificName.isNullOrBlank()) {
            holder.scientificName?.visibility = View.GONE
        } else {
            holder.scientificName?.visibility = View.VISIBLE
            holder.scientificName?.text = taxon.scientificName
        }
        // The symbol is loaded through localImageBitmap at the "180x" variant, and only when the
        // taxon names a symbol file.
        if (taxon.symbolFilename != null) {
            holder.symbolImage?.setImageBitmap(
                localImageBitmap(context, "180x", taxon.symbolFilename)
            )
        }
        with(holder.view) {
            tag = taxon
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int {
        return taxa.size
    }

}
