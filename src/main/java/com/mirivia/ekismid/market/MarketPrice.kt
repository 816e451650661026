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
            // Only a Double is accepted. Going through toString keeps its short decimal form, e.g.
            // 12.5, not the exact binary expansion.
            val euroAmount = (priceHashMap["euro_estimated"] as? Double)?.let { BigDecimal(it.toString()) }

            return if (price != null && euroAmount != null) {
                MarketPrice(price, euroAmount)
            } else {
                null
            }
        }
    }
}
