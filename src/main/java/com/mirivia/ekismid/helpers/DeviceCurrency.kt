package com.mirivia.ekismid.helpers

import com.mirivia.ekismid.market.Currency
import java.util.Locale

object DeviceCurrency {

    /**
     * getInstance throws for a locale without a supported country. A code matching no Currency
     * entry falls back to USD.
     */
    fun findDefaultCurrency(): Currency {

        val currency = java.util.Currency.getInstance(Locale.getDefault())
        val code = currency.currencyCode

        for (value in Currency.values()) {
            if (value.code == code) {
                return value
            }
        }
        return Currency.USD
    }
}
