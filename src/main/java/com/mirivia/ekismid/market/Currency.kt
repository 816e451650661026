/*
 * Market currencies with their code strings; filterStep spaces price filter values, 500 apart, or
 * 5000 for CNY.
 */
package com.mirivia.ekismid.market

enum class Currency(val code: String) {
    EUR("EUR"),
    GBP("GBP"),
    USD("USD"),
    CNY("CNY"),
    CHF("CHF");


    fun filterStep(): Int {
        return when(this) {
            EUR, GBP, USD, CHF -> 500
            CNY -> 5000
        }
    }
}
