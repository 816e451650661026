package com.mirivia.ekismid.market

import java.io.Serializable
import java.math.BigDecimal
import java.util.HashMap

data class MarketPrice(val price: Price, val euroEstimated: BigDecimal) : Serializable {
    companion object {
        /**
         * Returns null if the price or euro_estimated is missing or has the wrong type.
         */
        fun from(priceHashMap: Map<String, Any?>): MarketPrice? {
            val price = Price.from(priceHashMap)
            // A Double, or a Long for a whole number. Going through toString keeps a Double's short
            // decimal form, e.g. 12.5, not the exact binary expansion.
            val euroAmount = (priceHashMap["euro_estimated"] as? Number)?.let { BigDecimal(it.toString()) }

            return if (price != null && euroAmount != null) {
                MarketPrice(price, euroAmount)
            } else {
                null
            }
        }
    }
}
