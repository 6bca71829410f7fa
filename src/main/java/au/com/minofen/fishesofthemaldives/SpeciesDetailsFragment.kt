/*
 * Shows one species from the guide database, looked up by the speciesId argument: its names, a
 * formatted description, symbols, a shape image, a swipeable photo pager and an optional
 * distribution map. onAttach requires the host context to implement the nested listener interface,
 * and taps on photos and on the map are passed to it. The same context is cast to CoroutineScope
 * so that user-database work runs on the IO dispatcher. The options menu hides both log-entry
 * items and then shows one of them once the log-entry query for this species returns.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.FragmentArgumentDelegate
import au.com.minofen.fishesofthemaldives.util.imageURL
import au.com.minofen.fishesofthemaldives.util.linkifyString
import au.com.minofen.fishesofthemaldives.util.styleString

import com.google.android.material.tabs.TabLayout

import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeciesDetailsFragment : Fragment() {

    /**
     * Read through FragmentArgumentDelegate. Every guide query, log-entry query and navigation
     * bundle in this class is keyed by this value.
     */
    internal var speciesId: Long by FragmentArgumentDelegate()
    /**
     * Set in onAttach and cleared in onDetach. Callers use ?.let, so a tap that arrives after
     * detach does nothing.
     */
    internal var listener: SpeciesDetailsFragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_species_details, container, false).apply {
            setHasOptionsMenu(true)
            // A negative translation Z draws this view below siblings that keep the default
            // elevation of zero.
            ViewCompat.setTranslationZ(this, -97f)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.species_details_menu, menu)

        // Both items start hidden so that neither is offered before the log-entry query has
        // answered.
        menu.findItem(R.id.view_log_entries)?.isVisible = false
        menu.findItem(R.id.add_log_entry)?.isVisible = false

        Log.d("FOTM", "onCreateOptionsMenu")
        (context as CoroutineScope).launch {
            val logEntries = withContext(Dispatchers.IO) {
                UserDatabase.getDatabase(context!!).logEntryDao().findBySpeciesId(speciesId)
            }

            // Exactly one item ends up visible: "view" when entries exist, "add" when there are
            // none.
            menu.findItem(R.id.view_log_entries)?.isVisible = logEntries.isNotEmpty()
            menu.findItem(R.id.add_log_entry)?.isVisible = logEntries.isEmpty()
        }

        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_log_entry -> {
                launchAddLogEntryScreen()
                true
            }
            R.id.view_log_entries -> {
                launchLogEntriesScreen()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun launchLogEntriesScreen() {
        val bundle = bundleOf(Pair("speciesId", speciesId))
        findNavController()
        .navigate(R.id.action_species_details_fragment_to_species_log_entries_fragment, bundle)
    }

    fun launchAddLogEntryScreen() {
        (context as CoroutineScope).launch {
            // The entry is inserted before navigating, and its uuid is read only after the insert,
            // so the editor opens on a row that already exists.
            val logEntry = LogEntry(speciesId)
            withContext(Dispatchers.IO) {
                UserDatabase.getDatabase(context!!).logEntryDao().insertAll(logEntry)
            }

            val bundle = bundleOf(Pair("logEntryId", logEntry.uuid.toString()))
            findNavController()
                    .navigate(R.id.action_species_details_fragment_to_edit_log_entry_fragment, bundle)
        }
    }

    /**
     * This runs after onCreateView, so view!! is set. It throws if the species id is not in the
     * guide database. The guide queries and asset decodes below run synchronously on this thread.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val database = GuideDatabase.getInstance(context!!)
        val species = database.species(speciesId)!!
        val speciesName = database.speciesName(species)

        view!!.findViewById<TextView>(R.id.common_name).text = speciesName
        view!!.findViewById<TextView>(R.id.scientific_name).text = species.scientificName
        view!!.findViewById<TextView>(R.id.description).movementMethod = LinkMovementMethod.getInstance()
        view!!.findViewById<TextView>(R.id.description).text = formattedDescription(species)
        view!!.findViewById<SpeciesSymbols>(R.id.speciesSymbols).species = species
        // Tapping the symbols turns the labels on. Nothing here turns them off again.
        view!!.findViewById<SpeciesSymbols>(R.id.speciesSymbols).setOnClickListener {
            view!!.findViewById<SpeciesSymbols>(R.id.speciesSymbols).showLabels = true
        }

        val shapeFilename = species.symbolFilename
        if (shapeFilename != null) {
            // The 800x asset is decoded in full. use closes the stream even if decoding fails.
            val stream = context!!.assets.open("images/800x/$shapeFilename")
            val bitmap = stream.use { BitmapFactory.decodeStream(it) }
            view!!.findViewById<ImageView>(R.id.shape_image_view).setImageBitmap(bitmap)
        } else {
            view!!.findViewById<ImageView>(R.id.shape_image_view).visibility = View.GONE
        }

        val supportActionBar = (activity as? AppCompatActivity)?.supportActionBar
        supportActionBar?.title = speciesName

        val images = database.images(species)
        // Each page is a new ImageView that also serves as the page's key object, so
        // isViewFromObject only needs an identity comparison.
        view!!.findViewById<ViewPager>(R.id.speciesImages).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = ImageView(context)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                view.scaleType = ImageView.ScaleType.CENTER_CROP

                val image = images[position]
                val filename = "images/180x/${image.filename}"
                // The small 180x bundled asset is decoded immediately and shown as a placeholder
                // while Glide loads the image from imageURL.
                val bitmap = context!!.assets.open(filename).use { BitmapFactory.decodeStream(it) }

                // Every image id is passed along with this page's position, so the receiver can
                // open the whole set at the tapped image.
                view.setOnClickListener {
                    listener?.let { listener ->
                        listener.onClickImages(images.map { it.id }.toLongArray(), position)
                    }
                }

                GlideApp.with(context!!)
                    .load(imageURL(image.filename))
                    .placeholder(BitmapDrawable(context!!.resources, bitmap))
                    .centerCrop()
                    .into(view)

                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View?)
            }

            override fun getCount(): Int {
                return images.size
            }
        }

        // Page indicators appear only for two or more images. With zero or one image the tab
        // layout is hidden.
        if (images.size > 1) {
            view!!.findViewById<TabLayout>(R.id.tab_layout)
               .setupWithViewPager(view!!.findViewById<ViewPager>(R.id.speciesImages), true)
        } else {
            view!!.findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
        }

        if (species.mapImageId == null) {
            view!!.findViewById<ImageView>(R.id.map_image).visibility = View.GONE
        } else {
            view!!.findViewById<ImageView>(R.id.map_image).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.map_image).setOnClickListener {
                // species and its mapImageId are read-only, so the null check above holds here.
                listener?.let { it.onClickMap(species.mapImageId) }
            }

            // Any failure in the image lookup, asset open or decode hides the map instead of
            // crashing the screen.
            try {
                val image = database.image(species.mapImageId)
                val filename = "images/180x/${image.filename}"
                val bitmap = context!!.assets.open(filename).use { BitmapFactory.decodeStream(it) }
                view!!.findViewById<ImageView>(R.id.map_image).setImageBitmap(bitmap)
            } catch (e: Exception) {
                Log.e("FOTM", "Error loading map image", e)
                view!!.findViewById<ImageView>(R.id.map_image).visibility = View.GONE
            }
        }
    }

    /**
     * Builds the optional extraInfo block, then two newlines, then the description passed through
     * styleString and then linkifyString. A null description becomes an empty string, and a blank
     * extraInfo is skipped along with its separator.
     */
    private fun formattedDescription(species: Species): Spannable {
        val formattedText = SpannableStringBuilder()

        val extraInfo = species.extraInfo
        if (extraInfo != null && !extraInfo.isBlank()) {
            val extraInfoSpannable = SpannableString(extraInfo)
            // Standard(0, 20) leaves the first line of each paragraph flush and indents its
            // wrapped lines by 20 px.
            extraInfoSpannable.setSpan(
                LeadingMarginSpan.Standard(0, 20), 0, extraInfoSpannable.length, 0)

            // Grey out each line's label, up to but not including the colon
            val pattern = Pattern.compile("^.*:", Pattern.MULTILINE)
            // MULTILINE lets ^ match at the start of every line. The greedy .* runs to the last
            // colon on a line. For example, "Size: 30 cm" matches "Size:" at 0..5, and the span
            // 0..4 greys out "Size".
            val matcher = pattern.matcher(extraInfoSpannable.toString())
            while (matcher.find()) {
                val color = Color.GRAY
                extraInfoSpannable.setSpan(ForegroundColorSpan(color),
                        matcher.start(), matcher.end() - 1, 0)
            }

            // The extra info is followed by a blank line that separates it from the description.
            formattedText.append(extraInfoSpannable).append("\n\n")
        }

        formattedText.append(linkifyString(styleString(species.description ?: "")))

        return formattedText
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener. Otherwise attaching fails at once instead of
        // silently dropping taps later.
        if (context is SpeciesDetailsFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement SpeciesDetailsFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The host activity implements this. The fragment only reports which images or map were tapped
     * and leaves the response to the host.
     */
    interface SpeciesDetailsFragmentInteractionListener {
        fun onClickImages(imageIds: LongArray, imageIndex: Int)
        fun onClickMap(mapImageId: Long)
    }

}
