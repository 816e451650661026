/*
 * Sets up image loading and offline database persistence at start-up and keeps an in-memory table
 * of euro exchange rates. fetchMarketExchange sends the market request only when no table is held
 * or the held table's responseDate is not today, then parses the JSON reply into BigDecimal rates
 * per currency. marketExchange returns the cached table and starts a fetch when it is null, so
 * callers see null until a reply has been parsed.
 */
package com.mirivia.ekismid

import androidx.multidex.MultiDexApplication
import com.mirivia.ekismid.market.Currency
import com.mirivia.ekismid.market.MarketEuroExchange
import com.mirivia.ekismid.util.isSameDay
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.database.FirebaseDatabase
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import org.json.JSONObject
import timber.log.Timber

class MyApplication : MultiDexApplication() {

    private var exchange: MarketEuroExchange? = null

    fun fetchMarketExchange() {
        val currentExchange = exchange
        if (currentExchange == null || !currentExchange.responseDate.isSameDay(Date())) {
            MarketEuroExchange.getMarketExchangeRequest().responseString { _, _, result ->
                val (data, responseError) = result
                if (responseError == null) {
                    data?.let { body ->
                        try {
                            val json = JSONObject(body)
                            // A non-empty error field means the reply carries no rates; it is
                            // logged and the previously held table stays in place.
                            json.optString("error").takeIf { it.isNotEmpty() }?.let { error ->
                                Timber.tag("MarketExchange").e(error)
                            } ?: run {
                                val rates = json.getJSONObject("rates")
                                val map: MutableMap<Currency, BigDecimal> = HashMap()

                                // Every currency except EUR must appear in rates; a missing code
                                // makes getDouble throw, the catch logs it, and no new table is
                                // stored.
                                for (value in Currency.values().filter { it != Currency.EUR }) {
                                    // the rate is read as a double and converted through its decimal string
                                    val rate = rates.getDouble(value.code)
                                    map[value] = BigDecimal(rate.toString())
                                }
                                // EUR is the base of the table, fixed at 1 rather than read from
                                // the reply.
                                map[Currency.EUR] = BigDecimal("1.0")

                                val sourceDate = SimpleDateFormat("yyyy-MM-dd").parse(json.getString("date"))
                                exchange = MarketEuroExchange(Date(), sourceDate, map)
                            }
                        } catch (e: Exception) {
                            Timber.tag("MarketExchange").e(e)
                        }
                    }
                } else {
                    Timber.tag("MarketExchange").e(responseError)
                }
            }
        }
    }

    val marketExchange: MarketEuroExchange? get() {
        return exchange.also {
            if (it == null) fetchMarketExchange()
        }
    }

    override fun onCreate() {
        super.onCreate()

        Fresco.initialize(this)
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        fetchMarketExchange()
    }
}
