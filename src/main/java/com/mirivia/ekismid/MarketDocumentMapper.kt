/*
 * Wraps MarketAd.from as a function value mapping a market document snapshot to a MarketAd.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd
import com.google.firebase.firestore.DocumentSnapshot

object MarketDocumentMapper : (DocumentSnapshot) -> MarketAd {
    override fun invoke(it: DocumentSnapshot): MarketAd {
        return MarketAd.from(it)
    }

}
