/*
 * Completes the coroutine started by Billing.purchase. A successful result that carries a purchase
 * resumes with that purchase. Every other outcome resumes with an exception whose type lets
 * callers tell a cancellation or an already-owned item apart from other failures.
 */
package com.zentefen.app.billing

import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Purchase
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PurchaseListener(
        private val cont: CancellableContinuation<Purchase>
) : IabHelper.OnIabPurchaseFinishedListener {
    override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
        // A success result whose purchase is null falls through to the failure branch, where it is
        // classified by its response code.
        if (result.isSuccess && purchase != null) {
            if (cont.isActive) cont.resume(purchase)
        } else {
            // Billing response codes: 1 = user cancelled, 7 = item already owned.
            val cancelled = result.response == 1
            val owned = result.response == 7
            if (cont.isActive) {
                // For example, response 1 gives PurchaseCancelled, 7 gives AlreadyOwned, and any
                // other code gives an IllegalStateException with the SDK message or a fallback
                // text.
                when {
                    cancelled -> cont.resumeWithException(Billing.PurchaseCancelled())
                    owned -> cont.resumeWithException(Billing.AlreadyOwned())
                    else ->
                            cont.resumeWithException(
                                    IllegalStateException(result.message ?: "خرید انجام نشد.")
                            )
                }
            }
        }
    }
}
