/*
 * Turns a list of species ids into species_item rows for a RecyclerView. Each bind looks the
 * species up in GuideDatabase and fills the names, symbols, first-image thumbnail and lock icon.
 * It then stores the Species in the row's tag, so the one shared click listener can pass it to the
 * fragment listener after TAP_DELAY_MS.
 */
package au.com.minofen.fishesofthemaldives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.Purchases
import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.localImageBitmap

class SpeciesSearchResultRecyclerViewAdapter(
    private val listener: FamilyFragment.FamilyFragmentInteractionListener?
) : RecyclerView.Adapter<SpeciesSearchResultRecyclerViewAdapter.ViewHolder>() {

    /**
     * Sets row order and item count; each id must resolve in the database, because binding asserts
     * the species is non-null.
     */
    var speciesIds: List<Long> = listOf()

    /**
     * One listener is shared by every row and reads the species from the tapped view's tag, so
     * binding must set the tag first.
     */
    private val onClickListener: View.OnClickListener

    init {
        // Passes the clicked species (stored in the view's tag) to the listener after a short delay
        onClickListener = View.OnClickListener { v ->
            v.postDelayed({
                // With a null listener, taps do nothing.
                listener?.onSpeciesSelected(v.tag as Species, v)
            }, TAP_DELAY_MS)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.species_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val context = holder.view.context
        val db = GuideDatabase.getInstance(context)
        val species = db.species(speciesIds[position])!!
        holder.commonName?.text = db.speciesName(species)

        // Visibility is set in both branches because a recycled holder may still be hidden from an
        // earlier row.
        if (species.scientificName.isBlank()) {
            holder.scientificName?.isVisible = false
        } else {
            holder.scientificName?.isVisible = true
            holder.scientificName?.text = species.scientificName
        }

        holder.speciesSymbols?.species = species

        // Only the first image is shown, loaded from the "180x" size.
        val mainImage = db.images(species).firstOrNull()

        if (mainImage == null) {
            // INVISIBLE, unlike GONE, keeps the thumbnail's space so rows stay aligned.
            holder.speciesImage?.visibility = View.INVISIBLE
        } else {
            val bitmap = localImageBitmap(holder.view.context, "180x", mainImage.filename)
            holder.speciesImage?.setImageBitmap(bitmap)
            holder.speciesImage?.visibility = View.VISIBLE
        }

        // Free species are never locked; other species show the lock until unlock-all is
        // purchased.
        holder.lockIcon?.isVisible = !Purchases.getInstance(context).unlockAllFishesPurchased &&
                    species.costCategory != "free"

        with(holder.view) {
            // The tag is reset on every bind so a recycled row reports its current species.
            tag = species
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount() = speciesIds.size

    /**
     * A missing view id leaves the field null, and the safe calls skip it.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val commonName: TextView? = view.findViewById(R.id.common_name)
        val scientificName: TextView? = view.findViewById(R.id.scientific_name)
        val speciesImage: ImageView? = view.findViewById(R.id.thumbnail)
        val speciesSymbols: SpeciesSymbols? = view.findViewById(R.id.speciesSymbols)
        val lockIcon: ImageView? = view.findViewById(R.id.lock_icon)
    }
}
