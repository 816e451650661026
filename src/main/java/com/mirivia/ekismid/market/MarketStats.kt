/*
 * Builds market statistics from a Firestore document: birth-date bounds from timestamps, price
 * bounds from amount-and-currency maps and a list of countries. Prices are parsed with logging of
 * their raw maps, and both price bounds are logged again here.
 */
package com.mirivia.ekismid.market

import com.google.firebase.firestore.DocumentSnapshot
import java.util.HashMap

data class MarketStats (
    val prices: MarketStatsPrices?,
    val birthdates: MarketStatsBirthdates?,
    val countries: List<String>?
) {
    companion object {
        fun from(documentSnapshot: DocumentSnapshot): MarketStats {
            val minBirthDate = documentSnapshot.getTimestamp("birthdate_min")?.toDate()
            val maxBirthDate = documentSnapshot.getTimestamp("birthdate_max")?.toDate()
            val priceMin = (documentSnapshot.get("price_min") as? HashMap<String, Any>)?.let { priceHash ->
                Price.from(priceHash, true)
            }
            val priceMax = (documentSnapshot.get("price_max") as? HashMap<String, Any>)?.let { priceHash ->
                Price.from(priceHash, true)
            }
            // The countries value is null when the field is absent or not a list.
            val countries = documentSnapshot.get("unique_countries") as? List<String>

            timber.log.Timber.tag("price_min").d(priceMin.toString())
            timber.log.Timber.tag("price_max").d(priceMax.toString())

            // A range is kept only when both ends are present and differ, so one missing bound or
            // a single shared value gives null.
            return MarketStats(
                prices = if (priceMin != null && priceMax != null && priceMin != priceMax) MarketStatsPrices(priceMin, priceMax) else null,
                birthdates = if (minBirthDate != null && maxBirthDate != null && minBirthDate != maxBirthDate) MarketStatsBirthdates(minBirthDate, maxBirthDate) else null,
                countries = countries
            )
        }
    }
}
