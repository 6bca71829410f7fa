/*
 * Builds the home screen list from the guide database and hands it, with the hosting activity as
 * listener, to HomeItemRecyclerViewAdapter. Each supergroup taxon gives a heading followed by its
 * child taxa, and every species of interest is appended after all groups. The listener is captured
 * in onAttach, which throws if the host lacks the interface, and is cleared in onDetach. Because
 * onAttach runs before onCreateView, the adapter receives a non-null listener. The info and search
 * menu entries navigate to other destinations through the navigation controller.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.SpeciesOfInterest
import au.com.minofen.fishesofthemaldives.data.Taxon
import au.com.minofen.fishesofthemaldives.data.TaxonRank

/**
 * A fragment representing a list of Items.
 */
class HomeFragment : Fragment() {
    private var listener: HomeFragmentInteractionListener? = null

    /**
     * The type codes 1, 2 and 3 are the view types the adapter maps to layouts in
     * onCreateViewHolder. A new subclass needs a matching case there, or the adapter throws
     * IllegalArgumentException.
     */
    sealed class HomeItem(val type: Int) {
        class Heading(val text: String) : HomeItem(1)
        class Group(val taxon: Taxon) : HomeItem(2)
        class HaveYouSeen(val speciesOfInterest: SpeciesOfInterest) : HomeItem(3)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home_item_list, container, false)
        // Draw the list beneath sibling views
        ViewCompat.setTranslationZ(view, -100f)

        // Without this call, onCreateOptionsMenu is never invoked and the menu entries do not
        // appear.
        setHasOptionsMenu(true)

        // If the layout root is not a RecyclerView, the view is returned with no adapter or data.
        if (view is RecyclerView) {

            // Set the adapter
            with(view) {
                layoutManager = LinearLayoutManager(this@HomeFragment.context)
                val guide = GuideDatabase.getInstance(context)
                val groups = guide.taxa(TaxonRank.SUPERGROUP)
                val speciesOfInterest = guide.speciesOfInterest()
                val items = arrayListOf<HomeItem>()

                // For example, supergroups A with children a1 and a2 and B with child b1 produce
                // Heading A, Group a1, Group a2, Heading B, Group b1, in that order.
                groups.forEach { group ->
                    items += listOf(HomeItem.Heading(group.commonName)) +
                            guide.taxa(group).map { HomeItem.Group(it) }
                }

                items += speciesOfInterest.map { HomeItem.HaveYouSeen(it) }

                adapter = HomeItemRecyclerViewAdapter(items, listener)

                addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
            }
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.home_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returning true marks the info and search entries as handled. Any other id falls through to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.info -> {
            // Display the info page
            launchInfoScreen()
            true
        }

        R.id.search -> {
            // Display the species search screen
            launchSearchScreen()
            true
        }

        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    private fun launchInfoScreen() {
        findNavController().navigate(R.id.action_home_fragment_to_info_fragment)
    }

    private fun launchSearchScreen() {
        findNavController().navigate(R.id.action_home_fragment_to_species_search_fragment)
    }

    /**
     * The context is the host activity, so it must implement the listener or the fragment fails as
     * soon as it is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is HomeFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement HomeFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface HomeFragmentInteractionListener {
        fun onGroupSelected(group: Taxon)
        fun onHaveYouSeenSelected(speciesOfInterest: SpeciesOfInterest)
    }
}
