// Stand-in for the billing library's 1.x client, which is not served here; a billing service is
// not rebuilt. It acts as a device without the store: setup finishes with BILLING_UNAVAILABLE, a
// billing flow answers SERVICE_DISCONNECTED, and no purchase is ever reported.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)

    private val mainHandler = Handler(Looper.getMainLooper())

    // The answer comes later on the main thread, as the store's would.
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post { listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE) }
    }

    fun queryPurchases(skuType: String) = PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null)

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        mainHandler.post { listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, emptyList()) }
    }

    // Never connected, so no flow starts.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        listener?.onPurchasesUpdated(BillingResponse.SERVICE_DISCONNECTED, null)
        return BillingResponse.SERVICE_DISCONNECTED
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}
