/*
 * Drives the send button of the "have you seen" screen through its location flow. With fine
 * location granted, the app shows a progress dialog, waits for a GPS fix and puts the coordinate
 * into an email offered through a chooser. Three other paths lead elsewhere: a refused permission,
 * a fix too coarse followed by the wait running out, and a rotation during the wait. Robolectric's
 * shadow LocationManager feeds the fixes, and the shadow activity records the started intents and
 * permission requests.
 */
package au.com.minofen.fishesofthemaldives

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HaveYouSeenTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /**
     * Opens the screen from home row 6, checks that its web view loaded the bundled HTML page,
     * then presses send. Callers pass in an activity when they need its controller.
     */
    private fun sendFromHaveYouSeen(activity: MainActivity = launchApp()): MainActivity {
        activity.list().clickRow(6)
        assertEquals(R.id.have_you_seen_fragment, activity.destination())
        assertEquals("file:///android_asset/html/zebra-shark.html",
            shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        activity.findViewById<Button>(R.id.send_sighting_details_button).performClick()
        settle()
        return activity
    }

    /**
     * Only the accuracy varies between fixes, so tests choose a good fix (10) or a coarse one
     * (500) at the same point.
     */
    private fun fix(accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -0.6301
        longitude = 73.1585
        this.accuracy = accuracy
        time = System.currentTimeMillis()
    }

    private fun simulate(location: Location) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        settle()
    }

    /** The email of the chooser that the activity started. */
    private fun email(activity: MainActivity): Intent {
        // nextStartedActivity consumes the recorded intent, so a second call returns the next one
        // or null.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun emailCarriesTheCoordinateOfAGoodFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = sendFromHaveYouSeen()
        assertEquals("Determining your location...",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        simulate(fix(10f))

        val email = email(activity)
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Uri.parse("mailto:sightings@reef-guide.example"), email.data)
        assertEquals("Have you seen this shark - Zebra Shark", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // The latitude -0.6301 prints unsigned with S and five decimals, as 0.63010° S, and
        // 73.1585 prints as 73.15850° E.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Coordinate: 0.63010° S, 73.15850° E"))
    }

    @Test
    fun refusedPermissionSendsThePlaceholderWithoutAskingAgain() {
        val activity = sendFromHaveYouSeen()
        // Nothing was granted, so pressing send requested fine location first.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Delivers the denial straight to the activity, as the system does once the user answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        // The same request object is still the last one, so no second request was made after the
        // denial.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        // With no location, the text carries a placeholder coordinate instead.
        assertTrue(email(activity).getStringExtra(Intent.EXTRA_TEXT)!!.contains("Coordinate: x.xxxx° N, xx.xxxx° W"))
    }

    @Test
    fun coarseFixIsIgnoredAndTheTimeoutSendsThePlaceholder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = sendFromHaveYouSeen()
        // An accuracy of 500 metres is not accepted, so no email has started yet.
        simulate(fix(500f))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Moving the main looper's clock 20 seconds ahead lets the wait run out, and the email
        // then goes with the placeholder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(email(activity).getStringExtra(Intent.EXTRA_TEXT)!!.contains("Coordinate: x.xxxx° N, xx.xxxx° W"))
    }

    @Test
    fun aRotationWhileWaitingForAFixEndsThatWait() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = launchAppController()
        sendFromHaveYouSeen(controller.get())
        // recreate destroys the activity that was waiting; even after 20 seconds, the new activity
        // has started nothing.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A fresh press on the recreated activity starts a new wait, and a good fix completes it.
        activity.findViewById<Button>(R.id.send_sighting_details_button).performClick()
        simulate(fix(10f))
        assertTrue(email(activity).getStringExtra(Intent.EXTRA_TEXT)!!.contains("Coordinate: 0.63010° S"))
    }
}
