package au.com.minofen.fishesofthemaldives

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import au.com.minofen.fishesofthemaldives.data.Purchases
import au.com.minofen.fishesofthemaldives.data.UserDatabase
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CountDownLatch

fun launchApp(): MainActivity = launchAppController().get()

/** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, by its intent. */
fun launchAppController(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    val controller = Robolectric.buildActivity(activityClass, intent).setup()
    settle()
    return controller
}

/** Keeps every thread of the dispatcher busy until the latch opens, so later work waits in line. */
fun hold(dispatcher: CoroutineDispatcher) = CountDownLatch(1).also { latch ->
    repeat(maxOf(64, Runtime.getRuntime().availableProcessors())) {
        CoroutineScope(dispatcher).launch { latch.await() }
    }
}

/** Runs the main looper, and waits for work on other threads, until fn holds. */
fun <T> waitFor(fn: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        settle()
        fn()?.let { if (it != false) return it }
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
}

/** The singletons live in companion objects, which outlive a test. */
fun resetSingletons() {
    UserDatabase.instance?.run {
        // Room's close deadlocks with an open still under way on a worker thread: finish it first.
        openHelper.writableDatabase
        close()
    }
    UserDatabase.instance = null
    Purchases.getInstance(RuntimeEnvironment.getApplication()).unlockAllFishesPurchased = false
}

/** The list of the screen shown: its root view, or the view with id list. */
fun MainActivity.list(): RecyclerView = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
    .childFragmentManager.primaryNavigationFragment!!.requireView()
    .let { it as? RecyclerView ?: it.findViewById(R.id.list) }

/** The texts of each row of a list, as laid out. */
fun RecyclerView.rowTexts(): List<String> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { i -> texts(getChildAt(i)).joinToString(" | ") }
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun RecyclerView.clickRow(position: Int) {
    waitFor { rowTexts(); findViewHolderForAdapterPosition(position) }.itemView.performClick()
    settle()
}

fun MainActivity.title() = supportActionBar!!.title.toString()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Opens a family from home: the home row of its group, then the family's row in the group. */
fun openFamily(activity: MainActivity, groupRow: Int, familyRow: Int): MainActivity {
    activity.list().clickRow(groupRow)
    activity.list().clickRow(familyRow)
    return activity
}

/** Opens the Grey Reef Shark's details: Sharks, Requiem Sharks, then its row. */
fun greyReefShark() = openFamily(launchApp(), 1, 0).apply { list().clickRow(0) }

fun MainActivity.openLogBook() = apply {
    findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.log_book_fragment
    settle()
}

fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

fun androidx.appcompat.app.AlertDialog.title() =
    findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
