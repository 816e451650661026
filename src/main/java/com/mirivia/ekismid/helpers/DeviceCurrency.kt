package com.mirivia.ekismid.helpers

import com.mirivia.ekismid.market.Currency2
import java.util.Locale

object DeviceCurrency {

    /**
     * getInstance throws for a locale without a supported country. A code matching no Currency2
     * entry falls back to USD.
     */
    fun findDefaultCurrency(): Currency2 {

        val currency = java.util.Currency.getInstance(Locale.getDefault())
        val code = currency.currencyCode

        for (value in Currency2.values()) {
            if (value.code == code) {
                return value
            }
        }
        return Currency2.USD
    }
}
