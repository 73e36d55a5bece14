/*
 * Bridges the SDK's setup callback to a coroutine: a successful result resumes it with Unit, and a
 * failure resumes it with an IllegalStateException carrying the SDK message or a fallback text.
 */
package com.zentefen.app.billing

import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitSetupListener(
        private val cont: CancellableContinuation<Unit>
) : IabHelper.OnIabSetupFinishedListener {
    override fun onIabSetupFinished(result: IabResult) {
        if (result.isSuccess) {
            // The isActive check skips a continuation that has already been cancelled.
            if (cont.isActive) cont.resume(Unit)
        } else {
            if (cont.isActive)
                    cont.resumeWithException(
                            IllegalStateException(result.message ?: "اتصال به مایکت برقرار نشد.")
                    )
        }
    }
}
