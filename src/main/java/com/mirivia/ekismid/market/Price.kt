/*
 * Money value of a BigDecimal amount and a Currency constant, parsed from a map and formatted in
 * the default locale's currency style. Conversions go through euros: getEuroConversion divides by
 * the source rate, and getPrice and getLocalePrice multiply by the target rate, so both currencies
 * need a rate in the MarketEuroExchange.
 */
package com.mirivia.ekismid.market

import android.text.ParcelableSpan
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import com.mirivia.ekismid.helpers.DeviceCurrency
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.HashMap

data class Price (
    val amount: BigDecimal,
    val currency: Currency
) : Serializable {
    companion object {
        /**
         * Returns null unless the map holds both a numeric amount and a code matching a Currency
         * constant; the stats flag only logs the raw map.
         */
        fun from(priceHashMap: Map<String, Any?>, stats: Boolean = false): Price?  {
            // A Double goes through its string form, so 19.99 stays exactly 19.99; a Long gets
            // scale 0. Any other type yields no amount.
            val amount: BigDecimal? = (priceHashMap["amount"] as? Double)?.let { priceDouble ->
                BigDecimal(priceDouble.toString())
            } ?: (priceHashMap["amount"] as? Long)?.let { priceLong ->
                BigDecimal.valueOf(priceLong)
            }
            val currency: Currency? = (priceHashMap["currency"] as? String)?.let { currencyCode ->
                Currency.values().firstOrNull { it.code == currencyCode }
            }

            if (stats) {
                timber.log.Timber.tag("price_info").d(priceHashMap.toString())
            }

            if (amount == null || currency == null) {
                return null
            }

            return Price(amount, currency)
        }
    }

    val price: String
        get() {
            // Uses the default locale's currency style with zero to two decimals, so 7.50 shows as
            // 7.5 and 10.00 as 10.
            val nf = NumberFormat.getCurrencyInstance()
            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 0
            // Throws for a code that java.util.Currency does not recognise.
            nf.currency = java.util.Currency.getInstance(currency.code)
            return nf.format(amount)
        }

    fun getEuroConversion(marketEuroExchange: MarketEuroExchange): BigDecimal {
        // Rates are units per euro. The quotient keeps at least cents, so 10.00 and a whole 10 at
        // 1.10 both give 9.09. getValue throws when the currency has no rate.
        return amount.divide(marketEuroExchange.rates.getValue(currency), maxOf(amount.scale(), 2), RoundingMode.HALF_EVEN)
    }

    /**
     * Returns the formatted price, followed by a space and the device-currency amount when the
     * currencies differ and rates are given. Each returned span covers its whole part; a null
     * callback or list adds none.
     */
    fun getLocalePrice(
        marketEuroExchange: MarketEuroExchange?,
        priceSpans: ((SpannableString) -> List<ParcelableSpan>?)? = null,
        conversionSpans: ((SpannableString) -> List<ParcelableSpan>?)? = null
    ): Spannable {
        val currencyDevice = DeviceCurrency.findDefaultCurrency()
        val text = SpannableStringBuilder()
        val ss = SpannableString(price)
        priceSpans?.let { style ->
            style(ss)?.forEach {
                ss.setSpan(
                    it,
                    0,
                    ss.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        text.append(ss)
        // Currency constants are enum values, so reference comparison behaves like equality. The
        // converted figure appears only when rates are known.
        if (currencyDevice !== currency && marketEuroExchange != null) {
            val nf = NumberFormat.getCurrencyInstance()
            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 0
            nf.currency = java.util.Currency.getInstance(currencyDevice.code)
            // For 10 units at 2 per euro and a device rate of 1.5: 10 / 2 = 5.00 euros, times 1.5
            // = 7.500, shown as 7.5.
            val convertedAmount = getEuroConversion(marketEuroExchange).multiply(
                marketEuroExchange.rates.getValue(currencyDevice)
            )
            val priceConverted = nf.format(convertedAmount)
            text.append(" ")
            val sc = SpannableString(priceConverted)
            conversionSpans?.let { style ->
                style(sc)?.forEach {
                    sc.setSpan(
                        it,
                        0,
                        sc.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            text.append(sc)
        }
        return text
    }

    /**
     * Same currency returns the stored amount with its scale; otherwise a missing rate for either
     * currency throws.
     */
    fun getPrice(customCurrency: Currency, marketEuroExchange: MarketEuroExchange): BigDecimal {
        if (currency == customCurrency) return amount

        return getEuroConversion(marketEuroExchange).multiply(
            marketEuroExchange.rates.getValue(customCurrency)
        )
    }
}
