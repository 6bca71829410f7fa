/*
 * Shows log entries as rows with species names, a thumbnail, a date–location–notes line and a
 * count. onBindViewHolder looks up each entry's species in GuideDatabase and fills the ViewHolder.
 * Row taps reach the listener after TAP_DELAY_MS. The plus and minus buttons change the shared
 * LogEntry, update the row text at once, and then save the entry through UserDatabase on the IO
 * dispatcher.
 */
package au.com.minofen.fishesofthemaldives

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.TAP_DELAY_MS
import au.com.minofen.fishesofthemaldives.util.isoDateFormat
import au.com.minofen.fishesofthemaldives.util.longDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [RecyclerView.Adapter] that can display a [LogEntry].
 */
class LogEntryRecyclerViewAdapter(
    private val values: List<LogEntry>,
    val listener: LogBookFragment.LogBookFragmentInteractionListener?
) : RecyclerView.Adapter<LogEntryRecyclerViewAdapter.ViewHolder>() {

    /**
     * Selection runs after TAP_DELAY_MS rather than at once; the row's tag is the LogEntry set in
     * onBindViewHolder.
     */
    private val onClickListener = View.OnClickListener { view ->
        view.postDelayed({
            listener?.onSelectLogEntry(view.tag as LogEntry)
        }, TAP_DELAY_MS)
    }

    private val onPlusMinusClickListener: View.OnClickListener = View.OnClickListener { view ->
        val holder = view.tag as? ViewHolder ?: return@OnClickListener
        val entry = holder.entry ?: return@OnClickListener

        val delta = when (view.id) {
            R.id.plus_button -> +1
            R.id.minus_button -> -1
            else -> return@OnClickListener
        }

        // Don't allow the count to drop below 1
        if (entry.count <= 1 && delta < 0) return@OnClickListener
        // Changes the LogEntry object held in values, so later binds show the new count; for
        // example, 3 with minus becomes 2, but 1 with minus stays 1.
        entry.count += delta

        holder.count.text = entry.count.toString()

        val context = view.context
        (context as CoroutineScope).launch {
            withContext(Dispatchers.IO) {
                UserDatabase.getDatabase(context).logEntryDao().update(entry)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.log_entry_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ctx = holder.view.context

        val item = values[position]
        val fishDatabase = GuideDatabase.getInstance(ctx)
        // When no species matches the entry's id, species 4 is used; if that is also null, the
        // name and image views keep their old content.
        val sp = fishDatabase.species(item.speciesId)
                ?: fishDatabase.species(4L)

        // The ISO date is reformatted to the long format, and empty parts are dropped before
        // joining, so a date, an empty location and the notes "reef" give "<date> – reef".
        val items = listOf(longDateFormat.format(isoDateFormat.parse(item.date)), item.location, item.notes)
        holder.details.text = items.filter { it.isNotEmpty() }
            .joinToString(" \u2013 ")
            .replace('\n', ' ')

        if (sp != null) {
            holder.commonName.text = fishDatabase.speciesName(sp)
            holder.scientificName.text = sp.scientificName

            val image = GuideDatabase.getInstance(ctx).images(sp).firstOrNull()
            if (image == null) {
                // INVISIBLE keeps the thumbnail's space in the layout.
                holder.speciesImage.visibility = ImageView.INVISIBLE
            } else {
                // Only the species' first image is shown, decoded from the 180x assets; use closes
                // the stream.
                val stream = ctx.assets.open("images/180x/${image.filename}")
                holder.speciesImage.setImageBitmap(stream.use { BitmapFactory.decodeStream(it) })
                holder.speciesImage.visibility = ImageView.VISIBLE
            }
        }

        holder.count.text = item.count.toString()

        with(holder.view) {
            tag = item
            setOnClickListener(onClickListener)
        }
        listOf(holder.plusButton, holder.minusButton).forEach {
            it.tag = holder
            it.setOnClickListener(onPlusMinusClickListener)
        }
    }

    override fun getItemCount(): Int {
        return values.size
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val commonName: TextView = view.findViewById(R.id.common_name)
        val scientificName: TextView = view.findViewById(R.id.scientific_name)
        val speciesImage: ImageView = view.findViewById(R.id.thumbnail)
        val details: TextView = view.findViewById(R.id.details)
        val count: TextView = view.findViewById(R.id.count)
        val plusButton: Button = view.findViewById(R.id.plus_button)
        val minusButton: Button = view.findViewById(R.id.minus_button)

        /**
         * Null when the holder has no adapter position, such as after its row is removed.
         */
        val entry get() = if (adapterPosition != RecyclerView.NO_POSITION) values[adapterPosition] else null
    }
}
