/*
 * Shows the user's log entries in a list and offers a menu action that writes them to a CSV file
 * and hands it to a share chooser. onViewCreated loads the entries off the main thread, fills the
 * list, toggles the empty view, stores the count and refreshes the menu so the export item appears
 * only when entries exist. Export loads the entries again and looks up each species in the guide
 * database. The host activity must implement the listener interface, and for export it must also
 * be a CoroutineScope.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.dividerWithInset

import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.csv.CSVFormat

class LogBookFragment : Fragment() {

    private var listener: LogBookFragmentInteractionListener? = null
    /**
     * Read by onCreateOptionsMenu. It stays 0 until the first load finishes, so export starts
     * hidden.
     */
    var entryCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_log_entry_list, container, false)
        // A negative Z translation draws this view beneath sibling views at normal elevation.
        ViewCompat.setTranslationZ(view, -100f)
        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.log_book_menu, menu)
        // For example, with 0 entries the export item is hidden, and with 3 it is shown.
        menu.findItem(R.id.export_log_book)?.isVisible = entryCount > 0
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.export_log_book -> {
            exportLogBook()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun exportLogBook() {
        // Throws if the fragment is not attached to a context.
        val ctx = context!!
        // The host activity provides the coroutine scope.
        (context as CoroutineScope).launch {
            // Each second gives a different file name, and the time part has no colons.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US).format(Date())
            // mkdirs does nothing harmful if the folder already exists.
            val exportsDir = ctx.filesDir.resolve("log-book-exports").apply { mkdirs() }
            val csvFile = exportsDir.resolve("log-book-$date.csv")
            // The header row is written first, and each record below follows the same column
            // order.
            val csvPrinter = CSVFormat.DEFAULT.withHeader(
                "Common Name",
                "Scientific Name",
                "Date",
                "Count",
                "Location",
                "Notes").print(OutputStreamWriter(FileOutputStream(csvFile)))
            getEntries().forEach { entry ->
                val species = GuideDatabase.getInstance(ctx).species(entry.speciesId)
                csvPrinter.printRecord(
                    species?.commonName,
                    species?.scientificName,
                    entry.date,
                    entry.count,
                    entry.location,
                    entry.notes)
            }
            // Flushes and closes the writer before sharing, so the receiving app reads the
            // complete file.
            csvPrinter.close(true)
            val shareIntent = Intent(Intent.ACTION_SEND)
            // The authority must match the FileProvider declared in the manifest, and that
            // provider must expose this folder.
            val shareFileUri = FileProvider.getUriForFile(ctx, "au.com.minofen.fileprovider", csvFile)
            shareIntent.type = "text/csv"
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri)
            ctx.startActivity(Intent.createChooser(shareIntent, "Export log book"))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = requireView().let {
            it.findViewById<RecyclerView>(R.id.list)
        }
        with(list) {
            val padding = resources.getDimensionPixelSize(R.dimen.item_divider_left_inset)
            addItemDecoration(dividerWithInset(context!!, padding, 0, 0, 0))
            layoutManager = LinearLayoutManager(context)
        }
        // Uses the view's lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            val entries = getEntries()
            list.adapter = LogEntryRecyclerViewAdapter(entries, listener)

            requireView().findViewById<TextView>(R.id.empty_view).apply {
                visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
            }
            entryCount = entries.size
            // Runs onCreateOptionsMenu again so export visibility matches the new count.
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Runs the DAO query on the IO dispatcher, so callers on the main thread can suspend on it.
     */
    suspend fun getEntries() = withContext(Dispatchers.IO) {
        context!!.let {
            UserDatabase.getDatabase(it).logEntryDao().getAll()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LogBookFragmentInteractionListener) {
            listener = context
        } else {
            // Fails as soon as the fragment attaches, rather than later when an entry is tapped.
            throw RuntimeException("$context must implement LogBookFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface LogBookFragmentInteractionListener {
        fun onSelectLogEntry(logEntry: LogEntry)
    }
}
