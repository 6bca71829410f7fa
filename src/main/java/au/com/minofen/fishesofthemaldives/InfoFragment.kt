/*
 * Shows the bundled about page in a WebView and sends its link taps to other apps. The view is
 * inflated in onCreateView, and onViewCreated loads the page and installs a client that turns each
 * tapped link into an ACTION_VIEW intent.
 */
package au.com.minofen.fishesofthemaldives

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

class InfoFragment : Fragment() {
    /**
     * Inflates the layout and starts loading about.html from the app's assets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info, container, false)
        view.findViewById<WebView>(R.id.web_view).loadUrl("file:///android_asset/html/about.html")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<WebView>(R.id.web_view).loadUrl("file:///android_asset/html/about.html")

        val webView = requireView().findViewById<WebView>(R.id.web_view)

        // Open links outside the web view; Play Store links go to the Play Store app
        webView.webViewClient = object : WebViewClient() {
            // A null URL returns false, leaving it to the WebView; any other URL is sent out as an
            // intent, and returning true stops the WebView from loading it itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) {
                    return false
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)

                val lcURL = url.toLowerCase()
                if (lcURL.startsWith("https://play.google.com")) {
                    // Targets the Play Store package so the link opens there rather than in a
                    // browser.
                    intent.setPackage("com.android.vending")
                }

                startActivity(intent)
                return true
            }
        }
    }
}
