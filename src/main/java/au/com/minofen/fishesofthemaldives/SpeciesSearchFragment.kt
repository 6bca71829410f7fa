/*
 * Shows the species that match the text in the host activity's search field, and refreshes the
 * list as that text changes. The host must implement FamilyFragmentInteractionListener and
 * CoroutineScope, and must contain an EditText with id search. The listener is taken in onAttach
 * and passed to the result adapter when the view is built. Each search looks up IDs off the main
 * thread, then gives them to the adapter on the main thread.
 */
package au.com.minofen.fishesofthemaldives

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.util.dividerWithInset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SpeciesSearchFragment : Fragment() {

    private var listener: FamilyFragment.FamilyFragmentInteractionListener? = null
    /**
     * The search now running, kept so that the next call to updateResultsForSearch can cancel it.
     * It is null before the first search.
     */
    private var search: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_species_search, container, false)
        GuideDatabase.getInstance(view.context)

        // Set the adapter
        if (view is RecyclerView) {
            // The adapter, divider and keyboard setup happen only when the inflated root is itself
            // the RecyclerView.
            with(view) {

                layoutManager = LinearLayoutManager(this@SpeciesSearchFragment.context)
                adapter = SpeciesSearchResultRecyclerViewAdapter(listener)

                val leftInset = this@SpeciesSearchFragment.resources.getDimensionPixelSize(R.dimen.item_divider_left_inset)
                addItemDecoration(dividerWithInset(this@SpeciesSearchFragment.context!!, leftInset, 0, 0, 0))

                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // A drag hides the soft keyboard, so the keyboard does not cover the
                        // results while the user scrolls.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                                    as? InputMethodManager
                            imm?.hideSoftInputFromWindow(view.windowToken, 0)
                        }
                    }
                })
            }
        }

        ViewCompat.setTranslationZ(view, -98f)

        // Runs a search for any text already in the field, so a recreated view is not empty. The
        // lookup can return null, which is checked here.
        val searchView = (context as Activity).findViewById<EditText>(R.id.search)
        if (searchView != null) {
            updateResultsForSearch(searchView.text.toString())
        }

        return view
    }

    fun updateResultsForSearch(searchText: String) {
        // The host activity provides the coroutine scope. A newer search cancels the one before, so
        // a slower older query never replaces its results.
        search?.cancel()
        search = (context as CoroutineScope).launch {
            // The database lookup runs on the default dispatcher. Its result is passed back to the
            // main thread, because only the main thread may update views.
            async(Dispatchers.Default) {
                context?.also {
                    GuideDatabase.getInstance(it).speciesIDs(searchText).also { ids ->
                        launch(Dispatchers.Main) {
                            // The fragment's view is null when it has not been created yet or has
                            // been destroyed. In that case the IDs are dropped.
                            val view = view ?: return@launch
                            val recyclerView = view.findViewById<RecyclerView>(R.id.list)
                            val adapter = (recyclerView.adapter
                                    as? SpeciesSearchResultRecyclerViewAdapter)
                            // The whole ID list is replaced, so the adapter is told that every row
                            // may have changed.
                            adapter?.speciesIds = ids
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreateView, so the listener is already set when the adapter is
        // built.
        if (context is FamilyFragment.FamilyFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement FamilyFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Every edit starts a new search, which cancels the one before it.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateResultsForSearch(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onResume() {
        super.onResume()
        val searchView = (context as Activity).findViewById<EditText>(R.id.search)
        // The watcher is added here and removed in onPause, so only a resumed fragment responds to
        // typing.
        searchView.addTextChangedListener(textWatcher)
    }

    override fun onPause() {
        val searchView = (context as Activity).findViewById<EditText>(R.id.search)
        searchView.removeTextChangedListener(textWatcher)
        super.onPause()
    }
}
