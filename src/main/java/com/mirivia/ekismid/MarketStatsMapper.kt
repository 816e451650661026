/*
 * Wraps MarketStats.from as a function value mapping a document snapshot to MarketStats.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketStats
import com.google.firebase.firestore.DocumentSnapshot

object MarketStatsMapper : (DocumentSnapshot) -> MarketStats {
    override fun invoke(it: DocumentSnapshot): MarketStats {
        return MarketStats.from(it)
    }
}
