/*
 * Renders the HomeItem list as three row kinds, choosing a layout from each item's type code and
 * filling only the views that layout contains. Group rows query the database for a species count
 * and symbol image on every bind, and have-you-seen rows query it for a photo. Each bound row
 * stores its item in its view tag. One shared click listener reads that tag after TAP_DELAY_MS and
 * forwards group or have-you-seen taps to the listener.
 */
package au.com.minofen.fishesofthemaldives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.localImageBitmap

/**
 * [RecyclerView.Adapter] that can display a [HomeFragment.HomeItem] and makes a call to the
 * specified [HomeFragment.HomeFragmentInteractionListener].
 */
class HomeItemRecyclerViewAdapter(
        private val items: List<HomeFragment.HomeItem>,
        private val listener: HomeFragment.HomeFragmentInteractionListener?) : RecyclerView.Adapter<HomeItemRecyclerViewAdapter.ViewHolder>() {

    /**
     * Returns the code stored in the item itself, so the sealed class alone decides which layout
     * each position gets.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            1 -> R.layout.heading_item
            2 -> R.layout.taxon_item
            3 -> R.layout.have_you_seen_item
            else -> throw IllegalArgumentException()
        }
        val view = LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        if (item is HomeFragment.HomeItem.Heading) {
            holder.heading?.text = item.text
        } else if (item is HomeFragment.HomeItem.Group) {
            val guide = GuideDatabase.getInstance(holder.view.context)
            val speciesCount = guide.speciesCount(item.taxon)
            // For example, common name "Groupers" with a species count of 5 gives "Groupers (5)".
            holder.commonName?.text = item.taxon.commonName + " (" + speciesCount + ")"
            // Visibility is set in both branches because a recycled holder may have been hidden by
            // an earlier bind.
            if (item.taxon.scientificName.isNullOrBlank()) {
                holder.scientificName?.visibility = View.GONE
            } else {
                holder.scientificName?.visibility = View.VISIBLE
                holder.scientificName?.text = item.taxon.scientificName
            }

            if (item.taxon.symbolFilename != null) {
                val symbolBitmap = localImageBitmap(holder.view.context, "180x", item.taxon.symbolFilename)
                holder.symbolImage?.setImageBitmap(symbolBitmap)
            }
        } else if (item is HomeFragment.HomeItem.HaveYouSeen) {
            // The species id selects the image record, whose filename is then loaded as a bitmap.
            val image = GuideDatabase.getInstance(holder.view.context).image(item.speciesOfInterest.species.id)
            val bitmap = localImageBitmap(holder.view.context, "180x", image.filename)
            holder.photo?.setImageBitmap(bitmap)
        }
        // The tag is reassigned on every bind so a recycled view always refers to the item at its
        // current position.
        with(holder.view) {
            tag = item
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * If the listener is null, the tap does nothing. The when covers every HomeItem subclass.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { view ->
        view.postDelayed({
            // The tag is read when the delayed action runs, 100 ms after the tap. Heading rows do
            // nothing.
            val item = view.tag as HomeFragment.HomeItem
            when (item) {
                is HomeFragment.HomeItem.Group -> listener?.onGroupSelected(item.taxon)
                is HomeFragment.HomeItem.HaveYouSeen -> listener?.onHaveYouSeenSelected(item.speciesOfInterest)
                is HomeFragment.HomeItem.Heading -> Unit
            }
        }, TAP_DELAY_MS)
    }

    /**
     * Each field is nullable because findViewById returns null for ids absent from the inflated
     * layout. onBindViewHolder uses safe calls, so views a row kind does not contain are skipped.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView? = view.findViewById(R.id.text)
        val commonName: TextView? = view.findViewById(R.id.common_name)
        val scientificName: TextView? = view.findViewById(R.id.scientific_name)
        val symbolImage: ImageView? = view.findViewById(R.id.symbol)
        val photo: ImageView? = view.findViewById(R.id.photo)
    }
}
