package com.mirivia.ekismid.markets

import com.mirivia.ekismid.market.Price
import com.appyvet.materialrangebar.IRangeBarFormatter

class RangeLabelFormatter(private val prices: List<Price>) : IRangeBarFormatter {
    // Shows the price for a pin index, or the raw value when it has no price
    override fun format(value: String): String {
        val index = value.toIntOrNull()
        // For example, with three prices, "1" shows the price at index 1, while "3" stays "3".
        return if (index != null && index < prices.size) prices[index].price ?: value else value
    }
}
