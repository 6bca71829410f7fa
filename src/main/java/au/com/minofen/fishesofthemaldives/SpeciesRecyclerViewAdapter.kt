/*
 * Shows species as rows with a common name, an optional scientific name, symbols, a first-image
 * thumbnail and a lock icon, and reports taps together with the tapped view. Each bind reads names
 * and images from GuideDatabase and purchase state from Purchases, so the displayed data comes
 * from those sources rather than from the Species list alone. Every holder view is nullable and
 * updated with safe calls, so a layout without one of those ids skips that part.
 */
package au.com.minofen.fishesofthemaldives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.Purchases
import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.localImageBitmap

class SpeciesRecyclerViewAdapter(
        private val spp: List<Species>,
        val listener: FamilyFragment.FamilyFragmentInteractionListener?
) : RecyclerView.Adapter<SpeciesRecyclerViewAdapter.ViewHolder>() {

    // Selection is reported after a short delay so the click feedback can show first
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        v.postDelayed({
            // Both the species stored in the tag and the tapped row view are passed to the
            // listener.
            listener?.onSpeciesSelected(v.tag as Species, v)
        }, TAP_DELAY_MS)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.species_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val species = spp[position]

        val context = holder.view.context
        val db = GuideDatabase.getInstance(context)
        holder.commonName?.text = db.speciesName(species)

        // GONE collapses the space when there is no scientific name; the else branch restores
        // visibility because a recycled row may have been hidden.
        if (species.scientificName.isNullOrBlank()) {
            holder.scientificName?.visibility = View.GONE
        } else {
            holder.scientificName?.visibility = View.VISIBLE
            holder.scientificName?.text = species.scientificName
        }

        holder.speciesSymbols?.species = species

        // Only the first image is used. A species without images hides the thumbnail with
        // INVISIBLE, which keeps its space in the row.
        val image = db.images(species).firstOrNull()
        if (image == null) {
            holder.speciesImage?.visibility = View.INVISIBLE
        } else {
            val bitmap = localImageBitmap(holder.view.context, "180x", image.filename)
            holder.speciesImage?.setImageBitmap(bitmap)
            holder.speciesImage?.visibility = View.VISIBLE
        }

        // The lock is shown only when the unlock-all purchase is absent and costCategory is not
        // "free". For example, a non-free species without that purchase shows the lock, and the
        // same species after the purchase hides it.
        holder.lockIcon?.visibility =
                if (Purchases.getInstance(context).unlockAllFishesPurchased || species.costCategory == "free") {
                    View.GONE
                } else {
                    View.VISIBLE
                }

        with(holder.view) {
            // The species is stored on the row so the shared click listener can recover it.
            tag = species
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int = spp.size

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val commonName: TextView? = view.findViewById(R.id.common_name)
        val scientificName: TextView? = view.findViewById(R.id.scientific_name)
        val speciesImage: ImageView? = view.findViewById(R.id.thumbnail)
        val speciesSymbols: SpeciesSymbols? = view.findViewById(R.id.speciesSymbols)
        val lockIcon: ImageView? = view.findViewById(R.id.lock_icon)
    }
}
