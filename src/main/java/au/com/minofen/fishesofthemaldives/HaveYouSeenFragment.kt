/*
 * Shows a bundled HTML page about one shark and a button that opens an email sighting report with
 * the current GPS position filled in. A tap checks the fine-location permission. If it is missing,
 * the fragment requests it and stops, and onRequestPermissionsResult re-enters with requesting
 * turned off, so there is no loop. Otherwise a non-cancelable dialog is shown while
 * getCurrentGPSLocation waits for an accurate fix or for its timeout. The dialog is dismissed only
 * from that callback, which then calls launchEmail with the fix or with null.
 */
package au.com.minofen.fishesofthemaldives

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlin.math.abs
import kotlin.text.trimIndent

class HaveYouSeenFragment : Fragment() {

    /**
     * This address is used both as the EXTRA_EMAIL extra and in the mailto URI.
     */
    val emailAddress = "sightings@reef-guide.example"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_have_you_seen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<WebView>(R.id.web_view)
            .loadUrl("file:///android_asset/html/zebra-shark.html")

        requireView().findViewById<Button>(R.id.send_sighting_details_button)
            .setOnClickListener { getGPSLocationAndLaunchEmail(true) }
    }

    /**
     * The request code and the grant result are not checked. With permission denied,
     * getCurrentGPSLocation calls back with null, so the email still opens with placeholder
     * coordinates.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        getGPSLocationAndLaunchEmail(false)
    }

    private fun getGPSLocationAndLaunchEmail(requestPermissionIfNecessary: Boolean) {
        if (requestPermissionIfNecessary
            && ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is passed, and onRequestPermissionsResult ignores it.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1 /* requestCode*/)
            return
        }
        // Setting the dialog to non-cancelable keeps the user waiting until the callback, which
        // arrives within the timeout.
        val dialog = AlertDialog.Builder(context)
               .setMessage("Determining your location...")
               .setCancelable(false)
               .show()
        // The wait is capped at 20 seconds, after which the callback receives null.
        // A fragment that a rotation has detached meanwhile sends nothing; its dialog went with it.
        getCurrentGPSLocation(20) { location ->
            if (!isAdded) return@getCurrentGPSLocation
            dialog.dismiss()
            launchEmail(location)
        }
    }

    private fun launchEmail(location: Location?) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // Hemisphere letters come from the sign, and the magnitude comes from abs. For example,
        // latitude -3.2028 and longitude 73.2207 give "3.20280° S, 73.22070° E". format uses the
        // default locale, so the decimal separator follows it.
        val locationText = if (location == null) {
            "x.xxxx° N, xx.xxxx° W"
        } else {
            "%.5f° %s, %.5f° %s".format(
                abs(location.latitude), if (location.latitude >= 0) "N" else "S",
                abs(location.longitude), if (location.longitude >= 0) "E" else "W")
        }
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddress)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Have you seen this shark - Zebra Shark")
        // trimIndent strips the common leading indent from the raw-string template before it
        // becomes the body.
        intent.putExtra(
            Intent.EXTRA_TEXT,
            """
                Name of Researcher:
    
                Date:
    
                Time Encounter:
    
                Depth of Sighting:
    
                Location Atoll/Reef:
    
                Coordinate: $locationText
    
                Notes (e.g. Swimming or Resting, Injury):
    
                ID Photo yes/no:
    
                Male/female identification photo yes/no:
            """.trimIndent()
        )
        intent.data = Uri.parse("mailto:$emailAddress") // only email apps should handle this
        startActivity(Intent.createChooser(intent, "Compose Email"))
    }

    /**
     * @param timeoutSeconds time after which no fix is considered failed.
     * @param callback is called with the location or null.
     */
    fun getCurrentGPSLocation(timeoutSeconds: Int, callback: (Location?) -> Unit) {
        // Without the permission, the callback runs at once and on the same call stack.
        if (ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback(null)
            return
        }
        val locationManager = ContextCompat.getSystemService(requireContext(), LocationManager::class.java)
        if (locationManager == null) {
            callback(null)
            return
        }

        // lateinit lets sendResult refer to the listener, which is only created after that local
        // function.
        lateinit var locationListener: LocationListener
        // Both a fix and the timeout can fire, and this flag lets only the first one reach the
        // callback.
        var callbackCalled = false

        // send the result to the callback only once, then stop location updates
        fun sendResult(location: Location?) {
            if (!callbackCalled) {
                callbackCalled = true
                callback(location)
                // Updates are removed on every delivery path, including the timeout.
                locationManager.removeUpdates(locationListener)
            }
        }
        // Define a listener that responds to location updates
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes with an accuracy radius of 100 metres or more are ignored, and waiting
                // continues until a better fix or the timeout. For example, 150 is skipped and 40
                // is sent.
                if (location.accuracy < 100 ) {
                    sendResult(location)
                }
            }
            override fun onProviderDisabled(provider: String) { }
            override fun onProviderEnabled(provider: String) { }
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) { }
        }
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
        // The Handler posts to the calling thread's looper. A timeout of 20 becomes 20000 ms. If a
        // fix came first, this call does nothing.
        Handler().postDelayed({
            sendResult(null)
        }, timeoutSeconds*1000L)
    }
}
