/*
 * Shows the log entries recorded for one species as a list and lets the user open an entry or add
 * a new one. onCreateView loads the species' entries from the user database on the IO dispatcher,
 * inside the host activity's coroutine scope, and then attaches an adapter that reports taps to
 * the listener. Opening and adding both navigate to the same edit screen and pass the entry's UUID
 * as a string under "logEntryId". Adding stores the new entry before navigating.
 */
package au.com.minofen.fishesofthemaldives

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.FragmentArgumentDelegate
import au.com.minofen.fishesofthemaldives.util.dividerWithInset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeciesLogEntriesFragment : Fragment() {
    /**
     * Read from the fragment's arguments through the delegate, and only this class can reassign
     * it.
     */
    var speciesId by FragmentArgumentDelegate<Long>()
        private set

    /**
     * Handed to the adapter so that a tapped row opens the editor for that entry.
     */
    val listener = object : SpeciesLogEntriesFragment.InteractionListener {
        override fun logEntrySelected(logEntry: LogEntry) {
            findNavController().navigate(
                R.id.action_species_log_entries_fragment_to_edit_log_entry_fragment,
                bundleOf("logEntryId" to logEntry.uuid.toString())
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.species_log_entries_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_log_entry -> {
                // The hosting activity provides the coroutine scope
                (context as CoroutineScope).launch {
                    val logEntry = LogEntry(speciesId)
                    // withContext suspends until the insert finishes, so the editor is only opened
                    // for an id that is already stored.
                    withContext(Dispatchers.IO) {
                        UserDatabase.getDatabase(context!!).logEntryDao()
                            .insertAll(logEntry)
                    }

                    findNavController().navigate(
                        R.id.action_species_log_entries_fragment_to_edit_log_entry_fragment,
                        bundleOf("logEntryId" to logEntry.uuid.toString())
                    )
                }
                // Returns true to mark the menu action as handled, even though the insert and
                // navigation finish later.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_species_log_entry_list, container, false)

        ViewCompat.setTranslationZ(view, -95f)

        // Without this call, the two menu callbacks above are never invoked for this fragment.
        setHasOptionsMenu(true)

        // Setup only runs when the inflated root is a RecyclerView; any other root is returned
        // without an adapter.
        if (view is RecyclerView) {
            with(view) {
                addItemDecoration(
                    dividerWithInset(context!!, 0, 0, 0, 0)
                )
                layoutManager = LinearLayoutManager(context)
                // The hosting activity provides the coroutine scope
                (context as CoroutineScope).launch {
                    val logEntries = withContext(Dispatchers.IO) {
                        UserDatabase.getDatabase(view.context!!).logEntryDao()
                            .findBySpeciesId(speciesId)
                    }
                    // The adapter is set back on the scope's dispatcher once the query returns, so
                    // the list stays empty until then.
                    adapter = SpeciesLogEntryRecyclerViewAdapter(logEntries, listener)
                }
            }
        }
        return view
    }

    interface InteractionListener {
        fun logEntrySelected(logEntry: LogEntry)
    }
}
