/*
 * Resumes the consume coroutine with Unit when the SDK reports the consume finished; neither the
 * purchase nor the result is read.
 */
package com.zentefen.app.billing

import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Purchase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ConsumeListener(
        private val cont: CancellableContinuation<Unit>
) : IabHelper.OnConsumeFinishedListener {
    /**
     * The isActive check skips a cancelled continuation.
     */
    override fun onConsumeFinished(purchase: Purchase, result: IabResult) {
        // Resumes regardless of the consume result — never throw here.
        if (cont.isActive) cont.resume(Unit)
    }
}
