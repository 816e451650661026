/*
 * Search filters, each building its own title from Android resources. Age and price filters are
 * ranges that merge clamps into a bounding range. Prices are compared in euros through a supplied
 * exchange table, so ranges in different currencies can be merged. PriceFilter.values expands a
 * range into prices spaced by the start currency's filterStep.
 */
package com.mirivia.ekismid.market

import android.content.Context
import com.mirivia.ekismid.R
import com.mirivia.ekismid.helpers.CountryUtils.Country
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory
import java.math.BigDecimal
import kotlin.math.ceil
import kotlin.math.floor

sealed class MarketFilter {
    abstract fun title(context: Context): String

    class SpeciesFilter(val species: AnimalProfileFactory.Species) : MarketFilter() {
        override fun title(context: Context): String = context.getString(species.stringResId)
    }

    class GenderFilter(val gender: AnimalProfileFactory.Gender) : MarketFilter() {
        override fun title(context: Context): String = context.getString(gender.stringResId)
    }

    class CountryFilter(val country: Country) : MarketFilter() {
        override fun title(context: Context): String = country.name
    }

    class AgeFilter(val min: Int, val max: Int) : MarketFilter() {
        /**
         * Each end outside rangeAges falls back to the matching bound, not the nearest one: this
         * 2..20 within 0..15 gives 2..15, but this 20..25 gives 0..15.
         */
        fun merge(rangeAges: AgeFilter): AgeFilter {
            val startYear = when {
                min < rangeAges.min -> rangeAges.min
                min > rangeAges.max -> rangeAges.min
                else -> min
            }

            val endYear = when {
                max > rangeAges.max -> rangeAges.max
                max < rangeAges.min -> rangeAges.max
                else -> max
            }

            return AgeFilter(startYear, endYear)
        }

        override fun title(context: Context): String =
            if (min != max)
                "${context.getString(R.string.animal_age)}: $min - $max"
            else
                "${context.getString(R.string.animal_age)}: $min"
    }

    class PriceFilter(val priceStart: Price, val priceEnd: Price) : MarketFilter() {
        /**
         * Works like AgeFilter.merge, but compares euro conversions; an end is kept only if it
         * lies within prices, otherwise the bound from prices is taken with its own currency.
         */
        fun merge(prices: PriceFilter, marketEuroExchange: MarketEuroExchange): PriceFilter {
            val startAmount = when {
                priceStart.getEuroConversion(marketEuroExchange) >= prices.priceStart.getEuroConversion(marketEuroExchange) &&
                        priceStart.getEuroConversion(marketEuroExchange) <= prices.priceEnd.getEuroConversion(marketEuroExchange) -> priceStart
                else -> prices.priceStart
            }

            val priceEndAmount = when {
                priceEnd.getEuroConversion(marketEuroExchange) <= prices.priceEnd.getEuroConversion(marketEuroExchange) &&
                        priceEnd.getEuroConversion(marketEuroExchange) >= prices.priceStart.getEuroConversion(marketEuroExchange) -> priceEnd
                else -> prices.priceEnd
            }

            return PriceFilter(startAmount, priceEndAmount)
        }

        override fun title(context: Context): String =
            if (priceStart != priceEnd)
                "${context.getString(R.string.work_price)}: ${priceStart.price} - ${priceEnd.price}"
            else
                "${context.getString(R.string.work_price)}: ${priceStart.price}"

        fun values(): List<Price> {
            val stepSize = priceStart.currency.filterStep()
            val prices = mutableListOf<Price>()
            // Steps whole numbers from the floor of the start up to the ceiling of the end, each
            // tagged with the end's currency; 1200..3100 EUR at step 500 yields 1200, 1700, 2200,
            // 2700.
            for (it in floor(priceStart.amount.toDouble()).toInt()..ceil(priceEnd.amount.toDouble()).toInt() step stepSize) {
                prices += Price(BigDecimal.valueOf(it.toLong()), priceEnd.currency)
            }
            // Appends the end when the steps miss it, so 3100 follows 2700; an empty list, from a
            // start above the end, also gets it.
            if (prices.lastOrNull()?.amount?.compareTo(priceEnd.amount) != 0) {
                prices += Price(BigDecimal.valueOf(ceil(priceEnd.amount.toDouble()).toInt().toLong()), priceEnd.currency)
            }

            return prices
        }
    }
}
