package com.mirivia.ekismid.market

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import timber.log.Timber
import java.math.BigDecimal
import java.util.Date

data class MarketEuroExchange(
    val responseDate: Date,
    val date: Date,
    val rates: Map<Currency, BigDecimal>
) {
    companion object {
        private fun Request.log() = this.also { Timber.tag("MarketExchange").d(toString()) }

        /**
         * Builds and logs a new request on every access: EUR base, all other currencies as
         * targets, e.g. to=GBP,USD,CNY,CHF. The system property "ekismid.exchange.url" replaces the URL.
         */
        fun getMarketExchangeRequest(): Request =
            Fuel.get(System.getProperty("ekismid.exchange.url", "https://api.frankfurter.app/latest"),
                listOf("from" to Currency.EUR.code,
                    "to" to Currency.values().filter { it != Currency.EUR }.map { it.code }.joinToString(","))).log()
    }
}
