/*
 * Tests the market rules: fetching exchange rates from a local mock server, converting and
 * formatting prices with those rates, and publication periods and expiry. Each rate test calls
 * serveRates first, which clears the rates the app already holds, so that the next fetch goes to
 * that server. The idle() call after each fetch comes before the assertions on its result.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.Currency
import com.mirivia.ekismid.market.MarketPrice
import com.mirivia.ekismid.market.MarketState
import com.mirivia.ekismid.market.MarketStatsPrices
import com.mirivia.ekismid.market.Price
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class MarketRulesTest {
    /**
     * A getter, so each read takes the application Robolectric currently runs instead of holding
     * one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun exchangeRatesFetchedFromTheSetServer() {
        val server = serveRates()
        signUp("ann@example.com")
        startUser()
        // Waits up to one second for the request the app sent when the user screen started; the !!
        // fails the test if no request came.
        val path = server.takeRequest(1, TimeUnit.SECONDS)!!.requestUrl!!
        assertEquals("EUR" to "GBP,USD,CNY,CHF", path.queryParameter("from") to path.queryParameter("to"))
        val exchange = app.marketExchange!!
        assertEquals(BigDecimal("1.1"), exchange.rates[Currency.USD])
        assertEquals(BigDecimal("1.0"), exchange.rates[Currency.EUR])
        app.fetchMarketExchange(); idle()
        // The second fetch follows the first at once and must not reach the server, so the count
        // stays at one.
        assertEquals(1, server.requestCount) // fetched once a day
        server.shutdown()
    }

    @Test
    fun exchangeAnswersWithoutRatesAreNotKept() {
        // Three bodies that must each leave marketExchange null: an error object, the usual rates
        // without the CNY entry, and text that is not JSON. The body is the assertion message, so
        // a failure names its case.
        for (body in listOf("""{"error":"not found"}""", RATES.replace(""""CNY":7.5,""", ""), "<html>")) {
            val server = serveRates(body)
            app.fetchMarketExchange(); idle()
            assertNull(body, app.marketExchange)
            server.shutdown()
        }
    }

    @Test
    fun priceConversion() {
        val server = serveRates()
        app.fetchMarketExchange(); idle()
        val rates = app.marketExchange!!
        server.shutdown()
        // device currency here: USD
        assertEquals("€1,000 $1,100", Price(BigDecimal("1000.0"), Currency.EUR).getLocalePrice(rates).toString())
        assertEquals("$1,000", Price(BigDecimal("1000.0"), Currency.USD).getLocalePrice(rates).toString())
        assertEquals("€1,000", Price(BigDecimal("1000.0"), Currency.EUR).getLocalePrice(null).toString())
        // Worked: 10 USD / 1.1 = 9.0909…, kept to two decimals as 9.09.
        assertEquals(BigDecimal("9.09"), Price(BigDecimal("10.00"), Currency.USD).getEuroConversion(rates))
        assertEquals(BigDecimal("9.09"), Price(BigDecimal("10"), Currency.USD).getEuroConversion(rates)) // a whole amount, to the cent
        // a whole euro estimate comes back from the store as a Long
        assertEquals(BigDecimal("2500"), MarketPrice.from(mapOf("amount" to 2500L, "currency" to "EUR", "euro_estimated" to 2500L))!!.euroEstimated)
        // the stats range comes in the device currency, smaller first
        val range = MarketStatsPrices(Price(BigDecimal("3000.0"), Currency.GBP), Price(BigDecimal("1000.0"), Currency.EUR)).getRange(rates)!!
        // Worked: 1000 EUR × 1.1 = $1,100, and 3000 GBP / 0.85 × 1.1 = $3,882.35, so the EUR end
        // comes first although it was passed second.
        assertEquals(listOf("$1,100", "$3,882.35"), range.toList().map { it.price })
        // Without rates there is no range, even for prices that are already in the device
        // currency.
        assertNull(MarketStatsPrices(range.first, range.second).getRange(null))
    }

    @Test
    fun publicationDatesAndExpiry() {
        for ((period, days) in listOf(PublicationPeriod.DAYS30 to 30, PublicationPeriod.DAYS60 to 60, PublicationPeriod.DAYS90 to 90)) {
            val map = period.toPublicationMap()
            assertEquals("published", map["status"])
            val publication = map["publication"] as Map<*, *>
            val start = publication["started_at"] as Date
            val end = publication["ends_at"] as Date
            // The start must be within five seconds of now.
            assertTrue(Date().time - start.time < 5000)
            // Worked: 30 days across a DST change can measure 29 days 23 hours, and the added hour
            // keeps the truncating toDays at 30.
            assertEquals(days.toLong(), TimeUnit.MILLISECONDS.toDays(end.time - start.time + 3_600_000)) // a DST change moves it by an hour
        }
        val now = Date()
        // Start and end are both in the past, so the ad is expired. In the next check the end is a
        // minute ahead, so it is not.
        assertTrue(MarketState.PublishedState(Date(now.time - 10_000), Date(now.time - 1000)).isExpired())
        assertFalse(MarketState.PublishedState(now, Date(now.time + 60_000)).isExpired())
        val context = RuntimeEnvironment.getApplication()
        // An end before the start also counts as expired. The second element of the pair is the
        // text shown.
        assertTrue(MarketState.PublishedState(now, Date(now.time - 1000)).getStateString(context).second.startsWith("Expired"))
    }
}
