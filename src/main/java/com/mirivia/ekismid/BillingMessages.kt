/*
 * Turns a Play Billing response code into a readable label for logs, such as "billingResponse:
 * ITEM_ALREADY_OWNED".
 */
package com.mirivia.ekismid

import com.android.billingclient.api.BillingClient

object BillingMessages {

    /**
     * Always returns the fixed prefix followed by exactly one label; any code with no branch below
     * yields "billingResponse: UNKNOWN".
     */
    fun describe(billingResponse: Int): String {
        val errMessage = StringBuilder("billingResponse: ")
        // Each branch compares against the library's named constants, so the labels stay correct
        // whatever integer values those constants hold.
        when (billingResponse) {
            BillingClient.BillingResponseCode.OK -> errMessage.append("OK")
            BillingClient.BillingResponseCode.USER_CANCELED -> errMessage.append("USER_CANCELED")
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> errMessage.append("BILLING_UNAVAILABLE")
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> errMessage.append("ITEM_UNAVAILABLE")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> errMessage.append("DEVELOPER_ERROR")
            BillingClient.BillingResponseCode.ERROR -> errMessage.append("ERROR")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> errMessage.append("ITEM_ALREADY_OWNED")
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> errMessage.append("ITEM_NOT_OWNED")
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> errMessage.append("FEATURE_NOT_SUPPORTED")
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> errMessage.append("SERVICE_DISCONNECTED")
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> errMessage.append("SERVICE_TIMEOUT")
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> errMessage.append("SERVICE_UNAVAILABLE")
            else -> errMessage.append("UNKNOWN")
        }
        return errMessage.toString()
    }
}
