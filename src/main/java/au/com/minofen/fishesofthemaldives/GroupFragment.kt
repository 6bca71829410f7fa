/*
 * Lists the child taxa of one group and hands the host activity's listener to the adapter so a
 * chosen family can reach the activity. newInstance stores the group id through a
 * fragment-argument delegate. onAttach takes the listener, and onCreateView looks up the group,
 * sets the action bar title, and builds the adapter and an inset divider. Unlike FamilyFragment,
 * it does not register with Purchases.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.Taxon
import au.com.minofen.fishesofthemaldives.util.FragmentArgumentDelegate
import kotlin.collections.emptyList

/**
 * A fragment representing a list of Items.
 */
class GroupFragment : Fragment() {

    /**
     * The host activity must implement this, because onAttach throws a RuntimeException otherwise.
     */
    interface GroupFragmentInteractionListener {
        fun onFamilySelected(family: Taxon)
    }

    // Fragment Arguments
    private var groupId by FragmentArgumentDelegate<Long>()

    // Communication
    private var listener: GroupFragmentInteractionListener? = null

    /**
     * A root that is not a RecyclerView is returned with no adapter. A missing group keeps the old
     * title and shows no rows. The translationZ of -99 sits below FamilyFragment's -98, so a
     * family list on top is drawn over this one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Inflate the layout
        val view = inflater.inflate(R.layout.fragment_home_item_list, container, false)

        // Negative translationZ so this view is drawn below its siblings.
        ViewCompat.setTranslationZ(view, -99f)

        // Set the adapter
        val context = view.context
        val guideDatabase = GuideDatabase.getInstance(context)
        val group = guideDatabase.taxon(groupId)
        if (group != null) {
            (activity as? AppCompatActivity)?.supportActionBar?.title = group.commonName
        }
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(this@GroupFragment.context)
                // taxa(group) supplies the rows, and the listener set in onAttach is passed in at
                // creation.
                adapter = TaxonRecyclerViewAdapter (
                    taxa = if (group == null) emptyList() else guideDatabase.taxa(group),
                    listener = listener
                )
                // The divider drawable is read from the theme's listDivider attribute, at index 0
                // of the one-entry attrs array.
                val attrs = intArrayOf(android.R.attr.listDivider)
                val ta = requireContext().obtainStyledAttributes(attrs)
                val divider = ta.getDrawable(0)
                val dividerLeftInset = this@GroupFragment.resources.getDimensionPixelSize(R.dimen.item_divider_left_inset)
                val inset = InsetDrawable(divider, dividerLeftInset, 0, 0, 0)
                // The TypedArray is recycled only after getDrawable has taken the drawable out of
                // it.
                ta.recycle()
                // The vertical decoration draws the inset drawable between rows in place of its
                // default divider.
                val dividerItemDecoration = DividerItemDecoration(this@GroupFragment.context, DividerItemDecoration.VERTICAL)
                dividerItemDecoration.setDrawable(inset)
                addItemDecoration(dividerItemDecoration)
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is GroupFragmentInteractionListener) {
            this.listener = context
        } else {
            throw RuntimeException("$context must implement " +
                "GroupFragmentInteractionListener")
        }
    }

    /**
     * Clearing the listener stops the fragment holding on to the activity after detach. Adapters
     * built earlier still hold their own reference.
     */
    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(groupId: Long): GroupFragment {
            // groupId is written before the fragment is attached, so onCreateView can read it.
            val fragment = GroupFragment()
            fragment.groupId = groupId
            return fragment
        }
    }
}
