/*
 * Turns the inventory callback into a list of owned purchases. A failed query, a null inventory or
 * a null allPurchases each yield an empty list, so this listener never resumes with an exception.
 */
package com.zentefen.app.billing

import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class OwnedPurchasesListener(
        private val cont: CancellableContinuation<List<Purchase>>
) : IabHelper.QueryInventoryFinishedListener {
    override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
        val owned =
                if (result.isSuccess && inventory != null) inventory.allPurchases ?: emptyList()
                else emptyList()
        if (cont.isActive) cont.resume(owned)
    }
}
