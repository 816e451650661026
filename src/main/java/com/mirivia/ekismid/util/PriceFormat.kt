/*
 * Formats a SKU's micro-unit price as currency in the default locale; in a US locale, 2990000 USD
 * micros gives "$2.99" and 5000000 gives "$5".
 */
package com.mirivia.ekismid.util

import com.android.billingclient.api.SkuDetails
import java.text.NumberFormat

fun formatPriceWithCurrency(skuDetails: SkuDetails): String {
    val numberFormat = NumberFormat.getCurrencyInstance()
    numberFormat.maximumFractionDigits = 2
    numberFormat.minimumFractionDigits = 0
    numberFormat.currency = java.util.Currency.getInstance(skuDetails.priceCurrencyCode)

    return numberFormat.format(skuDetails.priceAmountMicros / 1000000.0)
}
