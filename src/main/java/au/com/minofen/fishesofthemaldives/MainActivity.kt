/*
 * Hosts the app's navigation graph and turns fragment callbacks into navigation actions, passing
 * ids to the next screen in argument bundles. onCreate connects the bottom bar and the action bar
 * to the NavController. It also installs a destination listener that hides the keyboard, toggles
 * the bottom bar and search field, and clears the search text on returning home. Tapping a species
 * that is not free opens a purchase dialog unless the unlock-all purchase is owned. Back presses
 * go to the registered BackHandlers first, and coroutines in this scope run on the main thread
 * under a job that lives from onCreate to onDestroy.
 */
package au.com.minofen.fishesofthemaldives

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import au.com.minofen.fishesofthemaldives.data.LogEntry
import au.com.minofen.fishesofthemaldives.data.Purchases
import au.com.minofen.fishesofthemaldives.data.Species
import au.com.minofen.fishesofthemaldives.data.SpeciesOfInterest
import au.com.minofen.fishesofthemaldives.data.Taxon
import au.com.minofen.fishesofthemaldives.util.focusAndShowKeyboard
import au.com.minofen.fishesofthemaldives.util.hideKeyboard

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class MainActivity : AppCompatActivity(), CoroutineScope,
        HomeFragment.HomeFragmentInteractionListener,
        GroupFragment.GroupFragmentInteractionListener,
        FamilyFragment.FamilyFragmentInteractionListener,
        SpeciesDetailsFragment.SpeciesDetailsFragmentInteractionListener,
        LogBookFragment.LogBookFragmentInteractionListener
{
    // Home and log book are top-level destinations, so no Up arrow shows there. There is no
    // drawer, and the fallback listener returns false, so a failed navigateUp lets
    // onSupportNavigateUp fall through to the default handling.
    private val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                    R.id.home_fragment,
                    R.id.log_book_fragment
            ))
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

    // Assigned in onCreate; reading coroutineContext before then throws, because the lateinit
    // property is still uninitialised.
    lateinit var job: Job

    // Fragments add themselves here to intercept Back. Duplicate registrations are ignored, and
    // handlers are asked in insertion order, since mutableSetOf keeps that order.
    val backHandlers = mutableSetOf<BackHandler>()

    // The getter builds the context on each access, so every coroutine launched here runs on the
    // main thread as a child of job.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sentry.init("https://PUBLIC_KEY@sentry.io/PROJECT_ID", AndroidSentryClientFactory(applicationContext))
        Sentry.capture("App started")
        // Must be set before anything launches in this scope; cancelling it in onDestroy ends
        // every coroutine started through the activity.
        job = Job()

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        val navController = findNavController(R.id.nav_host_fragment)
        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)
        navigationView.setupWithNavController(navController)

        navController.addOnDestinationChangedListener { _, destination, _ ->
            hideKeyboard(this)

            // The full-screen editing, search and have-you-seen screens hide the bottom bar; every
            // other destination shows it.
            updateNavigationVisibility(when (destination.id) {
                R.id.edit_log_entry_fragment -> View.GONE
                R.id.species_search_fragment -> View.GONE
                R.id.have_you_seen_fragment -> View.GONE
                else -> View.VISIBLE
            })

            // The search field belongs to the activity layout, so only the search destination
            // shows it. Focusing it reopens the keyboard right after the hideKeyboard call above.
            if (destination.id == R.id.species_search_fragment) {
                search.visibility = View.VISIBLE
                search.focusAndShowKeyboard()
            } else {
                search.visibility = View.GONE
            }
            // Arriving at home clears any earlier query, so the next search starts with an empty
            // field.
            if (destination.id == R.id.home_fragment) {
                search.text = SpannableStringBuilder("")
            }
        }

        setupActionBarWithNavController(navController, appBarConfiguration)

        Purchases.getInstance(applicationContext)
    }

    // Acts only on a real change. While the bar shows, the content frame gets a bottom margin
    // equal to the bar's height so content isn't covered; when the bar is hidden the margin is
    // zero. Reassigning layoutParams is what applies the new margin.
    private fun updateNavigationVisibility(visibility: Int) {
        if (navigation.visibility != visibility) {
            navigation.visibility = visibility
            val params = frame_container.layoutParams as  CoordinatorLayout.LayoutParams

            if (visibility == View.GONE) {
                params.bottomMargin = 0
            } else {
                params.bottomMargin = navigation.height
            }
            frame_container.layoutParams = params
        }
    }

    // Tries NavController up navigation using the top-level set above; if that returns false, the
    // default activity behaviour runs.
    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(findNavController(R.id.nav_host_fragment), appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    // The first handler that returns true consumes the press and stops the loop. The normal back
    // stack is popped only when no handler does.
    override fun onBackPressed() {
        for (backHandler in backHandlers) {
            if (backHandler.onBackPressed())
                return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()

        Purchases.getInstance(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running in this activity's scope so none outlive it.
        job.cancel()
    }

    override fun onGroupSelected(group: Taxon) {
        val bundle = bundleOf("groupId" to group.id)
        findNavController(R.id.nav_host_fragment)
                .navigate(R.id.action_home_fragment_to_group_fragment, bundle)
    }

    override fun onFamilySelected(family: Taxon) {
        val bundle = bundleOf("familyId" to family.id)
        findNavController(R.id.nav_host_fragment)
                .navigate(R.id.action_group_fragment_to_family_fragment, bundle)
    }

    override fun onSpeciesSelected(species: Species, itemView: View) {
        // A species is locked when its cost category is anything but "free" and the unlock-all
        // purchase isn't owned. A "free" species always opens; any other species opens only after
        // that purchase.
        val locked = (species.costCategory != "free") && !Purchases.getInstance(this).unlockAllFishesPurchased

        if (locked) {
            showPurchaseDialog()
        } else {
            val bundle = bundleOf("speciesId" to species.id)

            val navController = findNavController(R.id.nav_host_fragment)

            // Each source screen has its own action to the details screen; from any other
            // destination, or a null one, nothing happens.
            when (navController.currentDestination?.id) {
                R.id.family_fragment -> {
                    navController.navigate(R.id.action_family_fragment_to_species_details_fragment, bundle)
                }
                R.id.species_search_fragment -> {
                    navController.navigate(R.id.action_species_search_fragment_to_species_details_fragment, bundle)
                }
            }

        }
    }

    // Passes the image ids and the start position to the image browser. For example, ids [5, 9,
    // 12] with index 1 open at id 9.
    override fun onClickImages(imageIds: LongArray, imageIndex: Int) {
        val bundle = Bundle().apply {
            putLongArray("imageIds", imageIds)
            putInt("startIndex", imageIndex)
        }
        findNavController(R.id.nav_host_fragment)
                .navigate(R.id.action_species_details_fragment_to_image_browser_activity, bundle)
    }

    // The map reuses the image browser as a one-image list starting at index 0.
    override fun onClickMap(mapImageId: Long) {
        onClickImages(longArrayOf(mapImageId), 0)
    }

    override fun onSelectLogEntry(logEntry: LogEntry) {
        val bundle = Bundle().apply {
            // The UUID travels as a string, so the receiving screen must parse it back.
            putString("logEntryId", logEntry.uuid.toString())
        }
        findNavController(R.id.nav_host_fragment)
                .navigate(R.id.action_log_book_fragment_to_edit_log_entry_fragment, bundle)

    }

    // The chosen species is not passed on; the destination gets no arguments.
    override fun onHaveYouSeenSelected(speciesOfInterest: SpeciesOfInterest) {
        findNavController(R.id.nav_host_fragment)
                .navigate(R.id.action_home_fragment_to_have_you_seen_fragment)
    }

    private fun showPurchaseDialog() {
        val purchases = Purchases.getInstance(this)
        val unlockAllFishes = purchases.unlockAllFishes
        // The price appears only when the unlock-all product is available; otherwise the button
        // just reads Purchase.
        val purchaseTitle = if (unlockAllFishes == null) "Purchase" else "Purchase ${unlockAllFishes.price}"

        // Cancel only dismisses the dialog. Purchase fetches the Purchases singleton again and
        // starts the purchase flow from this activity.
        AlertDialog.Builder(this)
                .setTitle("Purchase Required")
                .setMessage("""
                Fishes of the Maldives includes 20 free species including the Grey Reef Shark, Whitetip Reef Shark, Pink Whipray, Reef Manta Ray and Giant Moray.

                All 739 fishes can be unlocked with a one-time purchase.
            """.trimIndent())
                .setPositiveButton(purchaseTitle) { _, _ ->
                    Purchases.getInstance(this).initiatePurchase(this)
                }
                .setNegativeButton("Cancel") { _, _ ->
                }
                .show()
    }

}
