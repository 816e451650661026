package com.mirivia.ekismid

import com.android.billingclient.api.BillingClient

/**
 * Turns a billing response code into a readable label for logging.
 */
object BillingMessages {

    /**
     * Always "billingResponse: " plus the constant name, e.g. USER_CANCELED gives
     * "billingResponse: USER_CANCELED". Any unlisted code gives "UNKNOWN" rather than throwing.
     */
    fun describe(billingResponse: Int): String {
        val errMessage = StringBuilder("billingResponse: ")
        when (billingResponse) {
            BillingClient.BillingResponse.OK -> errMessage.append("OK")
            BillingClient.BillingResponse.USER_CANCELED -> errMessage.append("USER_CANCELED")
            BillingClient.BillingResponse.BILLING_UNAVAILABLE -> errMessage.append("BILLING_UNAVAILABLE")
            BillingClient.BillingResponse.ITEM_UNAVAILABLE -> errMessage.append("ITEM_UNAVAILABLE")
            BillingClient.BillingResponse.DEVELOPER_ERROR -> errMessage.append("DEVELOPER_ERROR")
            BillingClient.BillingResponse.ERROR -> errMessage.append("ERROR")
            BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> errMessage.append("ITEM_ALREADY_OWNED")
            BillingClient.BillingResponse.ITEM_NOT_OWNED -> errMessage.append("ITEM_NOT_OWNED")
            BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> errMessage.append("FEATURE_NOT_SUPPORTED")
            BillingClient.BillingResponse.SERVICE_DISCONNECTED -> errMessage.append("SERVICE_DISCONNECTED")
            BillingClient.BillingResponse.SERVICE_TIMEOUT -> errMessage.append("SERVICE_TIMEOUT")
            BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> errMessage.append("SERVICE_UNAVAILABLE")
            else -> errMessage.append("UNKNOWN")
        }
        return errMessage.toString()
    }
}
