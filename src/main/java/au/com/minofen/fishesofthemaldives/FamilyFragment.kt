/*
 * Shows the species of one family as a vertical list and hands the host activity's listener to the
 * adapter that renders them. newInstance stores the family id through a fragment-argument
 * delegate. onAttach takes the listener from the activity and registers with the shared Purchases
 * instance. onCreateView reads the id back to look up the taxon, set the action bar title and
 * build the list. While attached, purchaseUpdated redraws the rows, and onDetach unregisters.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.Purchases
import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.util.FragmentArgumentDelegate
import au.com.minofen.fishesofthemaldives.util.dividerWithInset
import kotlin.collections.emptyList

/**
 * A fragment representing a list of Items.
 */
class FamilyFragment : Fragment(), Purchases.Listener {

    /**
     * The host activity must implement this, because onAttach throws otherwise.
     */
    interface FamilyFragmentInteractionListener {
        fun onSpeciesSelected(species: Species, itemView : View)
    }

    // Fragment Arguments
    private var familyId by FragmentArgumentDelegate<Long>()

    // Communication
    private var listener: FamilyFragmentInteractionListener? = null

    /**
     * The list is only set up when the inflated root is itself a RecyclerView. An unknown family
     * id keeps the previous title and gives an empty list. The translationZ of -98 is one above
     * GroupFragment's -99, so where the two overlap this list is drawn over the group list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Inflate the layout
        val view = inflater.inflate(R.layout.fragment_home_item_list, container, false)

        // Negative translationZ so this view is drawn below its siblings.
        ViewCompat.setTranslationZ(view, -98f)

        // Set the adapter
        val context = view.context
        val guideDatabase = GuideDatabase.getInstance(context)
        val family = guideDatabase.taxon(familyId)
        if (family != null) {
            (activity as? AppCompatActivity)?.supportActionBar?.title = family.commonName
        }
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)
                // The listener is read here, after onAttach has set it, and the adapter keeps that
                // reference.
                adapter = SpeciesRecyclerViewAdapter(
                    spp = if (family == null) emptyList() else guideDatabase.species(family),
                    listener = listener
                )

                // Only the left edge of each divider is inset, by item_divider_left_inset pixels;
                // the other three insets are 0.
                val dividerLeftInset = this@FamilyFragment.resources.getDimensionPixelSize(R.dimen.item_divider_left_inset)
                addItemDecoration(dividerWithInset(requireContext(), dividerLeftInset, 0, 0, 0))
            }
        }
        return view
    }

    /**
     * Purchases calls this on a change, and every row is rebound. It does nothing if the view is
     * gone or holds no RecyclerView with id list.
     */
    override fun purchaseUpdated() {
        view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Purchases.getInstance(context).listeners.add(this)
        if (context is FamilyFragmentInteractionListener) {
            this.listener = context
        } else {
            throw RuntimeException("$context must implement " +
                "FamilyFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        // This removal pairs with the add in onAttach. Without it Purchases would keep this
        // fragment and go on calling purchaseUpdated after detach.
        Purchases.getInstance(requireContext()).listeners.remove(this)
        super.onDetach()
        this.listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(familyId : Long): FamilyFragment {
            // The id must be set here, before attach, because onCreateView reads it to choose the
            // family.
            return FamilyFragment().apply {
                this.familyId = familyId
            }
        }
    }
}
