/*
 * Function object building a MarketAd from a Firestore document through MarketAd.from.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd
import com.google.firebase.firestore.DocumentSnapshot

object UserMarketMapper : (DocumentSnapshot) -> MarketAd {
    override fun invoke(documentSnapshot: DocumentSnapshot): MarketAd {
        return MarketAd.from(documentSnapshot)
    }
}
