/*
 * Turns the stored lowest and highest prices into a range in the device currency, converting both
 * through the euro rates and yielding nothing when no rates are given or the converted ends
 * coincide.
 */
package com.mirivia.ekismid.market

import com.mirivia.ekismid.helpers.DeviceCurrency

data class MarketStatsPrices (
    val priceMin: Price,
    val priceMax: Price
) {
    fun getRange(marketEuroExchange: MarketEuroExchange?): Pair<Price, Price>? {
        if (marketEuroExchange == null) return null

        val currency = DeviceCurrency.findDefaultCurrency()
        val priceMin = Price(
            priceMin.getPrice(currency, marketEuroExchange),
            currency
        )
        val priceMax = Price(
            priceMax.getPrice(currency, marketEuroExchange),
            currency
        )
        timber.log.Timber.tag("MarketStatsPrices").d("priceMin: $priceMin, priceMax: $priceMax")

        // compareTo ignores scale, so 5.0 and 5.00 count as equal here, where equals would not.
        if (priceMin.amount.compareTo(priceMax.amount) == 0) {
            return null
        }

        return if (priceMin.amount < priceMax.amount) {
            priceMin
        } else {
            priceMax
        } to if (priceMax.amount > priceMin.amount) {
            priceMax
        } else {
            priceMin
        }
    }
}
