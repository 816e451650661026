package com.mirivia.ekismid.market

import java.math.BigDecimal
import java.util.Date

data class MarketEuroExchange(
    val responseDate: Date,
    val date: Date,
    val rates: Map<Currency2, BigDecimal>
) {
    companion object {
        private fun e.d.a.a.b.s.log() = this.also { m.a.a.a("MarketExchange").a(toString()) }

        /**
         * Builds and logs a new request on every access: EUR base, all other currencies as
         * targets, e.g. to=GBP,USD,CNY,CHF.
         */
        val marketExchangeRequest: e.d.a.a.b.s?
            get() = e.d.a.a.a.c.b("https://api.frankfurter.app/latest",
                mapOf("from" to Currency2.EUR.code,
                    "to" to Currency2.values().filter { it != Currency2.EUR }.map { it.code }.joinToString(","))).log()
    }
}
