/*
 * Stand-in result, purchase and inventory types of the Myket billing client (not served by any
 * registry); see IabHelper. The inventory starts empty.
 */
package ir.myket.billingclient.util

class IabResult(val response: Int, val message: String?) {
    val isSuccess: Boolean get() = response == BILLING_RESPONSE_RESULT_OK
    val isFailure: Boolean get() = !isSuccess

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
    }
}

class Purchase(
    val sku: String,
    val orderId: String,
    val token: String,
    val signature: String,
    val originalJson: String,
    val developerPayload: String = "",
)

class Inventory {
    val allPurchases: List<Purchase> = emptyList()
}
