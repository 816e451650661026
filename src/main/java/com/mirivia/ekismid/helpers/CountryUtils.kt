/*
 * Maps ISO country codes to display names in the device's default locale, singly or as Country
 * lists built over an array.
 */
package com.mirivia.ekismid.helpers

import java.util.Locale

@Suppress("unused")
object CountryUtils {

    class Country(val code: String, val name: String)

    fun getCountryName(countryIso: String): String {
        return Locale("", countryIso).getDisplayCountry(Locale.getDefault())
    }

    fun getCountry(countryIso: String): Country {
        // An empty language leaves only the region, and Locale upper-cases it, so "de" yields code
        // "DE".
        val locale = Locale("", countryIso)
        return Country(locale.country, locale.getDisplayCountry(Locale.getDefault()))
    }

    fun getCountries(isoCountries: Array<String> = Locale.getISOCountries()): List<Country> {
        return isoCountries.map { getCountry(it) }
    }

}
