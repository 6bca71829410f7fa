/*
 * Lets the user change the date, location and notes of one stored log entry, or delete it. Text
 * edits and picked dates go into the nested ViewModel's LiveData. onActivityCreated loads the
 * entry from UserDatabase into that model once per model, copies it into the views and shows the
 * species names from GuideDatabase. The toolbar up button and back press (via MainActivity's
 * backHandlers) each run save(), and a confirmed delete runs delete(), on the hosting context's
 * coroutine scope before navigating away. Dates are chosen in the nested DatePickerFragment, which
 * calls back into this fragment through OnDateSetListener.
 */
package au.com.minofen.fishesofthemaldives

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.FragmentArgumentDelegate
import au.com.minofen.fishesofthemaldives.util.focusAndShowKeyboard
import au.com.minofen.fishesofthemaldives.util.isoDateFormat
import au.com.minofen.fishesofthemaldives.util.longDateFormat

import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditLogEntryFragment : Fragment(), DatePickerDialog.OnDateSetListener, BackHandler {
    /**
     * Read from the fragment arguments and parsed with UUID.fromString on load, save and delete,
     * so it must hold a valid UUID string or those calls throw.
     */
    private var logEntryId: String by FragmentArgumentDelegate()
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_edit_log_entry, container, false)
        ViewCompat.setTranslationZ(v, -90f)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_existing_log_entry_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The hosting activity provides the coroutine scope
                (context as CoroutineScope).launch {
                    // save() finishes before navigateUp, so the previous screen can read the
                    // updated row. A scope tied to this fragment's view would be cancelled when
                    // navigation destroys that view, so the work runs on the context's scope
                    // instead.
                    save()
                    findNavController().navigateUp()
                }
                true
            }
            R.id.delete ->{
                // Deleting discards any unsaved edits; the Cancel button does nothing and the
                // dialog simply closes.
                AlertDialog.Builder(context!!)
                    .setMessage("Delete this log entry?")
                    .setPositiveButton("Yes, Delete") { _, _ ->
                        (context as CoroutineScope).launch {
                            delete()
                            findNavController().navigateUp()
                        }
                    }.setNegativeButton("Cancel") { _, _ -> }
                    .show()
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same model is returned in onDateSet and save() and
        // survives rotation. A date picker restored after recreation has lost its listener, so the
        // next statement finds it by its "date_picker" tag and points it back at this fragment.
        val model = ViewModelProviders.of(this).get(ViewModel::class.java)

        (activity?.supportFragmentManager?.findFragmentByTag("date_picker") as? DatePickerFragment)?.listener =
                this
        requireView().findViewById<LinearLayout>(R.id.date_row).setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker opens on the model's current date, or today if none is set.
            calendar.time = model.date.value ?: Date()
            DatePickerFragment.newInstance(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            ).let {
                it.listener = this
                it.show(activity!!.supportFragmentManager, "date_picker")
            }
        }
        requireView().findViewById<EditText>(R.id.location).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every keystroke, so the model always holds the field's full current
                // text.
                model.location.value = requireView().findViewById<EditText>(R.id.location).text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        requireView().findViewById<EditText>(R.id.notes).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                model.notes.value = requireView().findViewById<EditText>(R.id.notes).text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Fires first with the model's default Date(), then again with the loaded or picked date,
        // reformatting the label each time.
        model.date.observe(this, Observer { newDate ->
            requireView().findViewById<TextView>(R.id.date).text = longDateFormat.format(newDate)
        })
        requireView().findViewById<LinearLayout>(R.id.location_row).setOnClickListener {
            requireView().findViewById<EditText>(R.id.location).focusAndShowKeyboard()
        }
        requireView().findViewById<LinearLayout>(R.id.notes_row).setOnClickListener {
            requireView().findViewById<EditText>(R.id.notes).focusAndShowKeyboard()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val logDb = UserDatabase.getDatabase(context!!)
            val logEntry = withContext(Dispatchers.IO) {
                // The result is used without a null check, so the entry must still exist when this
                // screen opens.
                logDb.logEntryDao().findById(UUID.fromString(logEntryId))
            }
            // Entries store the date as an ISO string. It is parsed here and formatted back with
            // the same isoDateFormat in save().
            // A model that has loaded once keeps the user's unsaved edits, as after a rotation.
            if (!model.loaded) {
                model.date.value = isoDateFormat.parse(logEntry.date)
                model.notes.value = logEntry.notes
                model.location.value = logEntry.location
                model.loaded = true
            }
            // setText triggers the TextWatchers above, which write the same value back into the
            // model.
            requireView().findViewById<EditText>(R.id.location).setText(model.location.value)
            requireView().findViewById<EditText>(R.id.notes).setText(model.notes.value)
            val db = GuideDatabase.getInstance(context!!)
            // If no species matches, the name views keep whatever the layout shows.
            db.species(logEntry.speciesId)?.let { species ->
                requireView().findViewById<TextView>(R.id.common_name).text = db.speciesName(species)
                requireView().findViewById<TextView>(R.id.scientific_name).text = species.scientificName
            }
        }
    }

    /**
     * The month is zero-based in both DatePicker and Calendar, so March arrives as 2 and is stored
     * unchanged. The time of day stays at the current time, but save() formats with isoDateFormat,
     * which may drop it.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c[Calendar.YEAR] = year
        c[Calendar.MONTH] = month
        c[Calendar.DAY_OF_MONTH] = dayOfMonth
        val model = ViewModelProviders.of(this).get(ViewModel::class.java)
        model.date.value = c.time
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here lets MainActivity route back presses to onBackPressed; onDetach removes
        // the registration so a detached fragment is not called.
        if (context is MainActivity) {
            context.backHandlers.add(this)
        }
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        (activity as? MainActivity)?.backHandlers?.remove(this)
        super.onDetach()
        listener = null
    }

    /**
     * Returning true tells the caller the back press is handled; the pop happens only after save()
     * has finished.
     */
    override fun onBackPressed(): Boolean {
        (context as CoroutineScope).launch {
            save()
            findNavController().popBackStack()
        }
        return true
    }

    /**
     * y, m and d are stored in the fragment arguments, so they survive recreation; listener is a
     * plain field and does not, which is why the host re-attaches it.
     */
    class DatePickerFragment : DialogFragment() {
        private var y: Int by FragmentArgumentDelegate()
        private var m: Int by FragmentArgumentDelegate()
        private var d: Int by FragmentArgumentDelegate()
        var listener: DatePickerDialog.OnDateSetListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // If listener is null, the dialog still shows but the chosen date is not reported
            // back.
            return DatePickerDialog(this.activity!!, listener, y, m, d)
        }

        companion object {
            @JvmStatic
            fun newInstance(y: Int, m: Int, d: Int) =
                    DatePickerFragment().apply {
                        this.y = y
                        this.m = m
                        this.d = d
                    }
        }
    }

    interface OnFragmentInteractionListener {
    }

    /**
     * Re-reads the entry on the IO dispatcher and overwrites only location, notes and date, so its
     * other fields keep their stored values. Null text becomes an empty string. The date is
     * non-null because the ViewModel sets it in init and only ever replaces it with a Date.
     */
    suspend fun save() {
        val vm = ViewModelProviders.of(this).get(ViewModel::class.java)
        val logDb = UserDatabase.getDatabase(context!!)
        withContext(Dispatchers.IO) {
            val logEntry = logDb.logEntryDao().findById(UUID.fromString(logEntryId))
            logEntry.location = vm.location.value ?: ""
            logEntry.notes = vm.notes.value ?: ""
            logEntry.date = isoDateFormat.format(vm.date.value!!)
            logDb.logEntryDao().update(logEntry)
        }
    }

    /**
     * Looks the entry up again by id and deletes that row; the caller navigates away only after
     * this returns.
     */
    suspend fun delete() {
        withContext(Dispatchers.IO) {
            val logDb = UserDatabase.getDatabase(context!!)
            val logEntry = logDb.logEntryDao().findById(UUID.fromString(logEntryId))
            logDb.logEntryDao().delete(logEntry)
        }
    }

    /**
     * Holds the screen's edits across configuration changes. loaded stops a later
     * onActivityCreated from overwriting unsaved edits with the stored values.
     */
    class ViewModel : androidx.lifecycle.ViewModel() {
        val date = MutableLiveData<Date>()
        val notes = MutableLiveData<String>()
        val location = MutableLiveData<String>()
        var loaded = false

        init {
            // These defaults are shown only until the stored entry has loaded.
            date.value = Date()
            notes.value = ""
            location.value = ""

        }
    }

}
