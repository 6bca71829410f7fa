/*
 * Shows a list of log entries as rows with a reformatted date and a one-line summary of location
 * and notes, and reports taps to an optional listener. onCreateViewHolder inflates each row, and
 * onBindViewHolder fills it and stores the entry in the row view's tag. One click listener is
 * shared by all rows; it reads that tag back to find which entry was tapped.
 */
package au.com.minofen.fishesofthemaldives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.isoDateFormat
import au.com.minofen.fishesofthemaldives.util.longDateFormat

class SpeciesLogEntryRecyclerViewAdapter(
        private val values: List<LogEntry>,
        val listener: SpeciesLogEntriesFragment.InteractionListener?
) : RecyclerView.Adapter<SpeciesLogEntryRecyclerViewAdapter.ViewHolder>() {

    // Selection is reported after a short delay so the click feedback can show first
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        v.postDelayed({
            // This cast relies on onBindViewHolder having set the tag to a LogEntry; reading it
            // when the delayed action runs gives the entry the row holds at that moment.
            val logEntry = v.tag as LogEntry
            listener?.logEntrySelected(logEntry)
        }, TAP_DELAY_MS)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_species_log_entry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val logEntry = values[position]

        // The stored date string is parsed with the ISO format and then formatted in the long
        // style for display.
        val date = isoDateFormat.parse(logEntry.date)
        holder.date.text = longDateFormat.format(date)
        // Empty parts are dropped so no stray separator appears: location "Reef" with empty notes
        // gives "Reef", both present give "Reef – Night dive", and newlines become spaces.
        holder.details.text = listOf(logEntry.location, logEntry.notes)
                .filter { it.isNotEmpty() }
                .joinToString(" – ")
                .replace('\n', ' ')

        with(holder.view) {
            // Rows are recycled, so the tag is overwritten on every bind to match the current
            // position.
            tag = logEntry
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.date)
        val details: TextView = view.findViewById(R.id.details)
    }
}
