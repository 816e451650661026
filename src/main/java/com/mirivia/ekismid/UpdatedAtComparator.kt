/*
 * Orders market ads by updatedAt descending, so the most recently updated ad comes first.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd

class UpdatedAtComparator : Comparator<MarketAd> {
    override fun compare(c1: MarketAd, c2: MarketAd) : Int {
        return compareValues(c2.updatedAt, c1.updatedAt)
    }
}
