/*
 * Orders published market ads by startedAt, newest first, because the arguments are swapped. An ad
 * whose state is not PublishedState throws ClassCastException.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketState

class StartedAtComparator : Comparator<MarketAd> {
    override fun compare(c1: MarketAd, c2: MarketAd) : Int {
        return compareValues(
            (c2.state as MarketState.PublishedState).startedAt,
            (c1.state as MarketState.PublishedState).startedAt
        )
    }

}
