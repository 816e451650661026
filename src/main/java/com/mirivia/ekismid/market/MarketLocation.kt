package com.mirivia.ekismid.market

import com.mirivia.ekismid.helpers.CountryUtils.Country
import java.io.Serializable

data class MarketLocation(val country: String, val city: String?) : Serializable {
    /**
     * City is optional. The country string is resolved through Country.from for its display name.
     */
    val fullAddress: String
        get() {
            return if (city != null) {
                "${city}, ${Country.from(country).name}"
            } else {
                "${Country.from(country).name}"
            }
        }
}
