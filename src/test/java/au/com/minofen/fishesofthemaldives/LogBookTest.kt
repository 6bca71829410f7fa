/*
 * Exercises the log book end to end: adding an entry from a species' details, editing and deleting
 * it in the editor, the list with its minus and plus counters, a species' own entries, CSV export
 * through a FileProvider, and migration of an older database. Entries are written and read through
 * the Room DAO on Dispatchers.IO, while the screens load on worker threads. Because of that, most
 * checks poll with waitFor instead of settling once. tearDown closes and clears the UserDatabase
 * singleton, so each test opens it again.
 */
package au.com.minofen.fishesofthemaldives

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import au.com.minofen.fishesofthemaldives.data.Converters
import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import au.com.minofen.fishesofthemaldives.util.isoDateFormat
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LogBookTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /**
     * Runs fn on an IO thread and blocks the test until it returns, so DAO calls can be made from
     * test code.
     */
    private fun <T> io(fn: () -> T): T = runBlocking(Dispatchers.IO) { fn() }

    private fun dao() = UserDatabase.getDatabase(app).logEntryDao()

    private fun store(vararg entries: LogEntry) = io { dao().insertAll(*entries) }

    private fun MainActivity.menuShows(id: Int) =
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)?.isVisible == true

    /**
     * Fields in order: uuid, species id 1000 (the Grey Reef Shark in GuideDatabaseTest), ISO date,
     * notes, location, count.
     */
    private val channel = LogEntry(UUID.randomUUID(), 1000, "2024-01-15", "Seen at dusk", "Channel", 1)

    @Test
    fun addingFromTheDetailsStoresTodaysEntryAndOpensTheEditor() {
        val activity = greyReefShark()
        // Which menu item shows depends on whether the species has entries, which loads
        // asynchronously, hence the wait. With none, only add is offered.
        waitFor { activity.menuShows(R.id.add_log_entry) }
        assertEquals(false, activity.menuShows(R.id.view_log_entries))

        shadowOf(activity).clickMenuItem(R.id.add_log_entry)
        waitFor { activity.destination() == R.id.edit_log_entry_fragment }
        // Adding stores an entry at once, before any input in the editor: today's ISO date, empty
        // notes and location, and a count of 1.
        val entry = io { dao().getAll() }.single()
        assertEquals(LogEntry(entry.uuid, 1000, isoDateFormat.format(Date()), "", "", 1), entry)
        waitFor { activity.text(R.id.common_name) == "Grey Reef Shark" }

        // Back returns to the details, where the species now has an entry, so the menu swaps add
        // for view.
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.species_details_fragment }
        waitFor { activity.menuShows(R.id.view_log_entries) }
        assertEquals(false, activity.menuShows(R.id.add_log_entry))
    }

    @Test
    fun editorSavesOnBackAndUpAndDeletesOnlyWhenConfirmed() {
        store(channel)
        val activity = launchApp().openLogBook()
        waitFor { activity.list().rowTexts().size == 1 }
        activity.list().clickRow(0)
        waitFor { activity.text(R.id.scientific_name) == "Carcharhinus amblyrhynchos" }
        // The editor shows the stored ISO date in long form.
        assertEquals("January 15, 2024", activity.text(R.id.date))
        assertEquals("Channel", activity.text(R.id.location))
        assertEquals("Seen at dusk", activity.text(R.id.notes))

        activity.findViewById<View>(R.id.date_row).performClick()
        settle()
        val picker = activity.supportFragmentManager.findFragmentByTag("date_picker") as DialogFragment
        (picker.dialog as DatePickerDialog).apply { updateDate(2024, 1, 3) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("February 3, 2024", activity.text(R.id.date))
        activity.findViewById<EditText>(R.id.location).setText("Fish Head")
        // Back saves the edits: the row keeps its uuid, species, notes and count and takes the new
        // date in ISO form and the new location.
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.log_book_fragment }
        assertEquals(channel.copy(date = "2024-02-03", location = "Fish Head"), io { dao().findById(channel.uuid) })

        activity.list().clickRow(0)
        waitFor { activity.text(R.id.location) == "Fish Head" }
        activity.findViewById<EditText>(R.id.notes).setText("Two sharks")
        // Up saves the edited notes just as Back does.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        waitFor { activity.destination() == R.id.log_book_fragment }
        assertEquals("Two sharks", io { dao().findById(channel.uuid) }.notes)

        activity.list().clickRow(0)
        waitFor { activity.destination() == R.id.edit_log_entry_fragment }
        shadowOf(activity).clickMenuItem(R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(R.id.edit_log_entry_fragment, activity.destination())
        assertEquals(1, io { dao().getAll() }.size)

        shadowOf(activity).clickMenuItem(R.id.delete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete this log entry?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming deletes the row and returns to the log book.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.destination() == R.id.log_book_fragment }
        assertEquals(0, io { dao().getAll() }.size)
    }

    @Test
    fun editsInTheEditorOutliveARotation() {
        store(channel)
        val controller = launchAppController()
        controller.get().openLogBook().list().clickRow(0)
        waitFor { controller.get().text(R.id.location) == "Channel" }
        controller.get().findViewById<EditText>(R.id.notes).setText("Two sharks")

        // recreate destroys and rebuilds the activity; the unsaved note must survive it, and Back
        // then stores it.
        val activity = controller.recreate().get()
        waitFor { activity.text(R.id.scientific_name) == "Carcharhinus amblyrhynchos" }
        assertEquals("Two sharks", activity.text(R.id.notes))
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.log_book_fragment }
        assertEquals("Two sharks", io { dao().findById(channel.uuid) }.notes)
    }

    @Test
    fun leavingTheLogBookBeforeItsEntriesLoad() {
        store(channel)
        val activity = launchApp()
        // hold fills every IO thread with blocked coroutines, so the log book's read cannot run
        // before countDown. Meanwhile the test switches to home and only then releases the reads.
        // The abandoned load must not break anything, and a later visit must still list the entry.
        val reads = hold(Dispatchers.IO)
        activity.openLogBook()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.home_fragment
        waitFor { activity.list().adapter is HomeItemRecyclerViewAdapter }
        reads.countDown()
        waitFor { activity.openLogBook().list().rowTexts().size == 1 }
    }

    @Test
    fun logBookListsEntriesAndCountsNeverGoBelowOne() {
        // On a fresh database the empty view shows, and export is hidden.
        val empty = launchApp().openLogBook()
        waitFor { empty.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(false, empty.menuShows(R.id.export_log_book))

        store(channel, LogEntry(UUID.randomUUID(), 1100, "2024-01-16", "", "", 1))
        val activity = launchApp().openLogBook()
        // takeIf gives null until both rows are laid out, so waitFor keeps polling.
        val rows = waitFor { activity.list().rowTexts().takeIf { it.size == 2 } }
        assertEquals(listOf(
            "Grey Reef Shark | Carcharhinus amblyrhynchos | January 15, 2024 \u2013 Channel \u2013 Seen at dusk | \u2212 | 1 | +",
            "Pink Whipray | Pateobatis fai | January 16, 2024 | \u2212 | 1 | +"), rows)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view).visibility)
        assertEquals(true, activity.menuShows(R.id.export_log_book))
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE),
            (0..1).map { activity.list().getChildAt(it).findViewById<View>(R.id.thumbnail).visibility })

        val row = activity.list().getChildAt(0)
        row.findViewById<View>(R.id.plus_button).performClick()
        waitFor { io { dao().findById(channel.uuid) }.count == 2 }
        // Two presses of minus from a count of 2 would reach 0, but the count stops at 1, in
        // storage and on screen.
        repeat(2) { row.findViewById<View>(R.id.minus_button).performClick() }
        waitFor { io { dao().findById(channel.uuid) }.count == 1 }
        assertEquals("1", row.findViewById<TextView>(R.id.count).text.toString())
    }

    @Test
    fun speciesEntriesListOpenAndAdd() {
        store(channel)
        val activity = greyReefShark()
        waitFor { activity.menuShows(R.id.view_log_entries) }
        shadowOf(activity).clickMenuItem(R.id.view_log_entries)
        settle()
        // The species' own list leaves out the names and shows the date, then location and notes
        // joined by an en dash.
        assertEquals(listOf("January 15, 2024 | Channel \u2013 Seen at dusk"),
            waitFor { activity.list().rowTexts().takeIf { it.isNotEmpty() } })
        activity.list().clickRow(0)
        waitFor { activity.destination() == R.id.edit_log_entry_fragment }
        waitFor { activity.text(R.id.location) == "Channel" }
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.species_log_entries_fragment }

        shadowOf(activity).clickMenuItem(R.id.add_log_entry)
        waitFor { activity.destination() == R.id.edit_log_entry_fragment }
        // Adding from this list stores a second entry for the same species.
        assertEquals(listOf(1000L, 1000L), io { dao().findBySpeciesId(1000) }.map { it.speciesId })
    }

    @Test
    fun exportWritesTheCsvAndSharesItThroughTheFileProvider() {
        store(channel)
        val activity = launchApp().openLogBook()
        waitFor { activity.menuShows(R.id.export_log_book) }
        shadowOf(activity).clickMenuItem(R.id.export_log_book)
        // The export is written off the main thread, so the test polls for the chooser intent.
        val chooser = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/csv", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The file is shared as a content URI under the FileProvider authority, with the same name
        // as the file written.
        assertEquals("au.com.minofen.fileprovider", uri.authority)

        val file = File(app.filesDir, "log-book-exports").listFiles()!!.single()
        // File names carry a timestamp: a date with dashes, T, then six digits for the time, with
        // no separators in it.
        assertTrue(file.name.matches(Regex("log-book-\\d{4}-\\d\\d-\\d\\dT\\d{6}\\.csv")))
        assertEquals(file.name, uri.lastPathSegment)
        // A header, then one row per entry. The names come from the guide, the date stays in ISO
        // form, and count comes before location, unlike LogEntry's field order.
        assertEquals(listOf("Common Name,Scientific Name,Date,Count,Location,Notes",
            "Grey Reef Shark,Carcharhinus amblyrhynchos,2024-01-15,1,Channel,Seen at dusk"),
            file.readLines())
    }

    @Test
    fun versionOneDatabaseOpensWithItsRowsCountedOnce() {
        // Builds a version-1 file by raw SQL under the name the app's database uses, with no count
        // column; opening it through UserDatabase must migrate it.
        val file = app.getDatabasePath("database-name").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `log_entry` (`uuid` BLOB NOT NULL, `species_id` INTEGER NOT NULL, " +
                "`date` TEXT NOT NULL, `notes` TEXT NOT NULL, `location` TEXT NOT NULL, PRIMARY KEY(`uuid`))")
            db.execSQL("INSERT INTO log_entry VALUES (?, 1000, '2019-03-02', 'old', 'Reef')",
                arrayOf(Converters().uuidToBytes(channel.uuid)))
            db.version = 1
        }
        // The migration gives the old row a count of 1 and keeps every other value.
        assertEquals(listOf(LogEntry(channel.uuid, 1000, "2019-03-02", "old", "Reef", 1)), io { dao().getAll() })
    }
}
