/*
 * Stand-in for the Myket billing client (not served by any registry), with only the members the
 * app's billing/ code calls. It answers unpaid: setup succeeds, the inventory holds no owned
 * purchases, and every purchase or consume ends in a failed result. Nothing here can report a
 * payment.
 */
package ir.myket.billingclient

import android.app.Activity
import android.content.Context
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase

class IabHelper(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") publicKey: String) {
    fun interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    fun interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) }
    fun interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) }
    fun interface OnConsumeFinishedListener { fun onConsumeFinished(purchase: Purchase, result: IabResult) }

    fun enableDebugLogging(enable: Boolean, tag: String) = Unit

    fun startSetup(listener: OnIabSetupFinishedListener) =
        listener.onIabSetupFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."))

    /** No payment can be made here: the flow ends as an error, with no purchase. */
    fun launchPurchaseFlow(activity: Activity, sku: String, listener: OnIabPurchaseFinishedListener, developerPayload: String) =
        listener.onIabPurchaseFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "پرداخت انجام نشد."), null)

    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) =
        listener.onQueryInventoryFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), Inventory())

    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) =
        listener.onConsumeFinished(purchase, IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."))

    fun dispose() = Unit
}
