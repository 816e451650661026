package com.mirivia.ekismid.market

import com.mirivia.ekismid.helpers.CountryUtils
import java.io.Serializable

data class MarketLocation(val country: String, val city: String?) : Serializable {
    /**
     * City is optional. The country string is resolved through CountryUtils.getCountry for its display name.
     */
    val fullAddress: String
        get() {
            return if (city != null) {
                "${city}, ${CountryUtils.getCountry(country).name}"
            } else {
                "${CountryUtils.getCountry(country).name}"
            }
        }
}
