/*
 * Function object that builds a MarketAd from a Firestore document snapshot through MarketAd.from.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd
import com.google.firebase.firestore.DocumentSnapshot

object MarketMapper : (DocumentSnapshot) -> MarketAd {
    override fun invoke(documentSnapshot: DocumentSnapshot): MarketAd {
        return MarketAd.from(documentSnapshot)
    }
}
