/*
 * Manages the single in-app product "unlock_all_fishes" through the Play billing client:
 * construction starts a connection, and each successful setup fetches the product's SkuDetails,
 * replays owned purchases and resumes any purchase already started. Results of the billing flow
 * arrive in the client listener, which sets unlockAllFishesPurchased, and that setter notifies
 * registered listeners only when the value changes. currentPurchaseActivity is shared state:
 * initiatePurchase sets it so both callbacks can show dialogs on that activity, and each purchase
 * result clears it. initiatePurchase passes whatever unlockAllFishes updatePurchaseDetails has
 * stored so far.
 */
package au.com.minofen.fishesofthemaldives.data

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.appcompat.app.AlertDialog

import au.com.minofen.fishesofthemaldives.util.SingletonHolder

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class Purchases private constructor(val context: Context) {
    /**
     * The companion is given the private constructor as its factory, so instances are obtained
     * only through the companion.
     */
    companion object: SingletonHolder<Purchases, Context>(::Purchases)

    interface Listener {
        fun purchaseUpdated()
    }

    /**
     * Public and mutable so callers can register and unregister themselves; each entry is called
     * on every change of unlockAllFishesPurchased.
     */
    val listeners: MutableSet<Listener> = mutableSetOf()

    private fun notifyListeners() {
        for(listener in listeners) {
            // Each call is guarded separately, so one throwing listener is logged and reported
            // while the rest are still notified.
            try {
                listener.purchaseUpdated()
            } catch(e: Exception) {
                Log.e("FOTM", "Error calling purchases listener", e)
                Sentry.capture(e)
            }
        }
    }

    /**
     * Null means no purchase in progress, so results only update state and no dialog is shown.
     */
    var currentPurchaseActivity: Activity? = null

    val client = BillingClient.newBuilder(context)
        .setListener { responseCode, purchases ->
            Log.d("FOTM", "Purchases listener: $responseCode, $purchases")

            if(responseCode != BillingResponse.OK) {
                Sentry.capture("Billing client listener response code: $responseCode")
            }
            when {
                // An OK code with a null list does not match here and falls to the else branch.
                responseCode == BillingResponse.OK && purchases != null -> {
                    currentPurchaseActivity = null
                    purchases.forEach { processPurchase(it) }
                }
                // Reconnects with the same state listener, so a successful setup re-queries
                // details and owned purchases.
                responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                    Sentry.getContext().recordBreadcrumb(
                        BreadcrumbBuilder().setMessage("Attempting to reconnect billing service").build()
                    )
                    startConnection()
                }
                // Owning the item already counts as purchased, so the flag is set even though no
                // Purchase record arrived.
                responseCode == BillingResponse.ITEM_ALREADY_OWNED -> {
                    unlockAllFishesPurchased = true
                    currentPurchaseActivity?.let {
                        AlertDialog.Builder(it)
                            .setMessage("All fishes are now unlocked")
                            .setNeutralButton("OK", null)
                            .show()
                    }

                    currentPurchaseActivity = null
                }
                else -> {
                    // A user cancel shows no dialog, but the activity is still cleared below.
                    if(responseCode != BillingResponse.USER_CANCELED) {
                        currentPurchaseActivity?.let {
                            AlertDialog.Builder(it)
                                .setTitle("Purchase failed")
                                .setMessage("Please try again later (Error code $responseCode)")
                                .setNeutralButton("OK", null)
                                .show()
                        }
                    }

                    currentPurchaseActivity = null
                }
            }
        }
        .build()!!

    val billingClientStateListener = object: BillingClientStateListener {
        // Only recorded here; the shown code reconnects only from init and the
        // SERVICE_DISCONNECTED branch of the purchases listener.
        override fun onBillingServiceDisconnected() {
            Log.d("FOTM", "Billing client disconnected")
            Sentry.getContext().recordBreadcrumb(
                BreadcrumbBuilder().setMessage("Billing client disconnected").build()
            )
        }

        override fun onBillingSetupFinished(responseCode: Int) {
            Log.d("FOTM", "Billing client setup finished ($responseCode)")
            if(responseCode == BillingResponse.OK) {
                // Just in case the user has already initiated a purchase
                currentPurchaseActivity?.let {
                    initiatePurchase(it)
                }

                updatePurchaseDetails()

                // Replays the purchases the client reports as owned, so the flag is restored on
                // every successful connection.
                client.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList?.forEach {
                    processPurchase(it)
                }
            } else {
                currentPurchaseActivity?.let {
                    AlertDialog.Builder(it)
                        .setTitle("Purchase failed")
                        .setMessage("Please try again later (Error code 2-$responseCode)")
                        .setNeutralButton("OK", null)
                        .show()
                }
                Sentry.capture("Billing client setup finished with code: $responseCode")
            }
        }
    }

    private fun startConnection() {
        client.startConnection(billingClientStateListener)
    }

    /**
     * Stays null until a details query returns OK with the matching SKU.
     */
    var unlockAllFishes: SkuDetails? = null

    fun updatePurchaseDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("unlock_all_fishes"))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        client.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
            Log.d("FOTM", "SkuDetails $responseCode, $skuDetailsList")

            when(responseCode) {
                BillingResponse.OK -> {
                    // Only the one known SKU is stored; any other entry is ignored.
                    skuDetailsList.forEach {
                        when(it.sku) {
                            "unlock_all_fishes" -> unlockAllFishes = it
                        }
                    }
                }
                else -> {
                    Sentry.capture("Query SKU Details response code: $responseCode")
                }
            }
        }
    }

    var unlockAllFishesPurchased = false
    set(value) {
        // Compared before assigning so repeated true values, e.g. from replayed purchases, do not
        // notify listeners again.
        val changed = field != value
        field = value

        if(changed) {
            notifyListeners()
        }
    }

    private fun processPurchase(purchase: Purchase) {
        // Unknown SKUs leave state unchanged.
        when(purchase.sku) {
            "unlock_all_fishes" -> unlockAllFishesPurchased = true
        }
    }

    /**
     * Returns the immediate response code of launchBillingFlow; the outcome of the purchase
     * arrives later in the client listener.
     */
    fun initiatePurchase(activity: Activity): Int {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("Initiating purchase").build()
        )

        // Set before launching so the asynchronous listener knows where to show dialogs, and so a
        // setup that finishes later can start the purchase again.
        currentPurchaseActivity = activity

        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(unlockAllFishes)
            .build()

        return client.launchBillingFlow(activity, params)
    }

    /**
     * Kotlin runs init after the property initialisers above it, so client and
     * billingClientStateListener already exist when the connection starts.
     */
    init {
        startConnection()
    }
}
