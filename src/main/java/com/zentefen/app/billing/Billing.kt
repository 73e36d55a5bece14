/*
 * Wraps the store's callback-based billing SDK in suspend functions that share one IabHelper held
 * in object state. connect must run first: purchase throws without a helper, while ownedPurchases
 * and consume return at once with an empty or Unit result. Each operation passes its continuation
 * to a listener class, and that listener resumes it when the SDK calls back. dispose clears both
 * the helper and the ready flag, so the next connect builds a new helper.
 */
package com.zentefen.app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.Purchase
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Myket in-app-purchase integration for the quiz packs.
 *
 * The underlying SDK ([IabHelper]) is callback-based; this object bridges it
 * to `suspend` while keeping one connection alive between operations.
 */
object Billing {

    /** Myket RSA public key used by [IabHelper] to verify purchases. */
    private const val PUBLIC_KEY = "MYKET_RSA_PUBLIC_KEY_PLACEHOLDER"

    /** The connected helper, or null while disconnected. */
    private var helper: IabHelper? = null
    /**
     * Set only after a setup succeeds and cleared by dispose; connect returns early while it is
     * true.
     */
    private var ready = false

    /** True when a public key is set in [PUBLIC_KEY]. */
    fun isConfigured(): Boolean = !PUBLIC_KEY.isBlank()

    /** Product id for [packId] in the store, e.g. `zentefen_history`. */
    fun skuFor(packId: String): String = "zentefen_${packId.trim()}"

    /**
     * Opens the connection if needed. Throws if the helper cannot be created
     * or its setup fails.
     */
    suspend fun connect(context: Context) {
        if (ready) return
        // The helper stays alive after the caller is gone, so it is given the application context
        // rather than the caller's Activity.
        val app = context.applicationContext
        // Re-connection: just re-run setup on the existing helper.
        helper?.let {
            // Reached when a helper exists but its setup never completed, for example after an
            // earlier awaitSetup threw; setup is retried without recreating the helper.
            awaitSetup(it)
            ready = true
            return
        }
        // Any Throwable from the constructor, not only exceptions, becomes an
        // IllegalStateException that keeps the original as its cause.
        val created = try {
            IabHelper(app, PUBLIC_KEY)
        } catch (t: Throwable) {
            throw IllegalStateException("کتابخانه پرداخت مایکت بارگذاری نشد. برنامه را به‌روزرسانی کنید.", t)
        }
        created.enableDebugLogging(false, "MyketBilling")
        // The helper is stored before setup, so if setup fails, the next connect takes the retry
        // branch above.
        helper = created
        awaitSetup(created)
        ready = true
    }

    /**
     * Suspends until AwaitSetupListener resumes it with Unit or with the setup error.
     */
    private suspend fun awaitSetup(h: IabHelper): Unit = suspendCancellableCoroutine { cont ->
        h.startSetup(AwaitSetupListener(cont))
    }

    /**
     * Launches the purchase flow for [sku] with [developerPayload]. Returns the
     * bought [Purchase]. Throws if the user cancelled, the item is already
     * owned, or billing returned a failure.
     */
    suspend fun purchase(activity: Activity, sku: String, developerPayload: String): Purchase =
        suspendCancellableCoroutine { cont ->
            val h = helper
            // Unlike ownedPurchases and consume, a missing helper fails the purchase instead of
            // returning a neutral result.
            if (h == null) {
                cont.resumeWithException(IllegalStateException("اتصال به مایکت برقرار نشده است."))
                return@suspendCancellableCoroutine
            }
            // PurchaseListener turns the SDK result into the returned Purchase or one of the typed
            // exceptions.
            h.launchPurchaseFlow(
                activity,
                sku,
                PurchaseListener(cont),
                developerPayload,
            )
        }

    /**
     * Purchases currently owned according to the store inventory; empty when
     * not connected or the query fails.
     */
    suspend fun ownedPurchases(): List<Purchase> = suspendCancellableCoroutine { cont ->
        val h = helper
        // The isActive checks avoid resuming a continuation that has already been cancelled.
        if (h == null) {
            if (cont.isActive) cont.resume(emptyList())
            return@suspendCancellableCoroutine
        }
        try {
            h.queryInventoryAsync(false, OwnedPurchasesListener(cont))
        } catch (t: Throwable) {
            // A synchronous failure also yields an empty list, so callers cannot tell "owns
            // nothing" apart from "query failed".
            if (cont.isActive) cont.resume(emptyList())
        }
    }

    /**
     * Consumes [purchase]. Resolves once the SDK callback fires, whatever its
     * result, or at once when not connected.
     */
    suspend fun consume(purchase: Purchase): Unit = suspendCancellableCoroutine { cont ->
        val h = helper
        if (h == null) {
            if (cont.isActive) cont.resume(Unit)
            return@suspendCancellableCoroutine
        }
        // ConsumeListener resumes even on a failed consume, so callers get no failure signal from
        // this function.
        h.consumeAsync(purchase, ConsumeListener(cont))
    }

    /** Tears down the connection. */
    fun dispose() {
        // Errors from the SDK teardown are swallowed so that the state reset below always runs.
        try {
            helper?.dispose()
        } catch (e: Throwable) {
            // Ignored.
        }
        // Both fields are cleared, so connect neither returns early nor reuses the old helper.
        helper = null
        ready = false
    }

    /** Opens this app's page on Myket. Never crashes if it cannot be opened. */
    fun openStorePage(context: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the view; failures such as
            // no app handling the intent are swallowed.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://myket.ir/app/com.zentefen.app"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            // Ignored.
        }
    }

    /** The item is already owned but not yet consumed. */
    class AlreadyOwned : Exception("این بسته از قبل خریداری شده و هنوز ثبت نشده است.")

    /** User cancelled the purchase. */
    class PurchaseCancelled : Exception("خرید لغو شد.")
}
