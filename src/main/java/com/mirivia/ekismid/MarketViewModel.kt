/*
 * Keeps a live Firestore query of published market ads whose publication end is after the moment
 * the query was built. Country, gender and species filters narrow the query on the server. Price
 * and age filters are applied to each snapshot in onEvent, and the ads are then sorted newest
 * started first. Each setFilters call replaces the listener and posts Loading, and init calls it
 * once so a registration exists.
 */
package com.mirivia.ekismid

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.helpers.FirestoreResultMapper
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketFilter
import com.mirivia.ekismid.market.MarketStatus
import com.mirivia.ekismid.util.collectionMarkets
import com.mirivia.ekismid.util.toCalendar
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import java.util.Date

class MarketViewModel(application: MyApplication) : AndroidViewModel(application), EventListener<QuerySnapshot> {
    private val app = application

    private val firestore = FirebaseFirestore.getInstance()

    /**
     * The first setFilters call from init assigns this, and onCleared removes it without an
     * initialization check.
     */
    private lateinit var listenerRegistrationMarkets: ListenerRegistration

    private val marketsState = MutableLiveData<ViewState<CollectionResult<MarketAd>>>()

    private val liveDataFilters = MutableLiveData<List<MarketFilter>>()

    /**
     * Chains one where clause for each server-side filter. Price, age and any other filter types
     * leave the query unchanged and are handled by filterMarkets. Gender matches any code in
     * codesWithLegacy through whereIn.
     */
    private fun applyQueryFilters(query: Query, filters: List<MarketFilter>) : Query {
        var r = query
        filters.forEach {
            r = when (it) {
                is MarketFilter.CountryFilter -> r.whereEqualTo("location.country", it.country.code)
                is MarketFilter.GenderFilter -> r.whereIn("animal.gender", it.gender.codesWithLegacy.toList())
                is MarketFilter.SpeciesFilter -> r.whereEqualTo("animal.species", it.species.code)
                else -> r
            }
        }
        return r
    }

    val filters: LiveData<List<MarketFilter>> get() {
        return liveDataFilters
    }

    /**
     * liveDataFilters must be set before the listener is registered, because onEvent reads it with
     * !!. Assigning value requires the main thread.
     */
    fun setFilters(filters: List<MarketFilter>) {
        app.fetchMarketExchange()
        liveDataFilters.value = filters

        // The first call comes from init, before any registration exists.
        if (this::listenerRegistrationMarkets.isInitialized) {
            listenerRegistrationMarkets.remove()
        }

        postViewState(ViewState.Loading())
        // Date() is read once here, so an ad whose publication ends while this listener is active
        // stays in the results until setFilters runs again.
        listenerRegistrationMarkets = applyQueryFilters(
            firestore.collectionMarkets()
                .whereEqualTo("status", MarketStatus.PUBLISHED.code)
                .whereGreaterThan("publication.ends_at", Date()),
            filters
        ).addSnapshotListener(this)
    }

    private fun filterMarkets(markets: List<MarketAd>, filters: List<MarketFilter>) : List<MarketAd> {
        var r = markets
        filters.forEach {
            r = when (it) {
                is MarketFilter.PriceFilter -> {
                    val exchange = app.marketExchange
                    // Without exchange data the price filter is skipped and every ad passes.
                    if (exchange != null) {
                        r.filter { ad ->
                            val price = ad.price
                            if (price != null) {
                                // Both bounds and the ad price go through getEuroConversion with
                                // the same exchange, so they compare in one unit. The range is
                                // inclusive: with bounds 100 and 200, an ad converting to 200
                                // passes. Ads without a price are dropped.
                                val priceStart = it.priceStart.getEuroConversion(exchange)
                                val priceEnd = it.priceEnd.getEuroConversion(exchange)
                                val eurPrice = price.price.getEuroConversion(exchange)

                                eurPrice in priceStart..priceEnd
                            } else {
                                false
                            }
                        }
                    } else {
                        r
                    }
                }
                is MarketFilter.AgeFilter -> r.filter { ad ->
                    val age = DateTimePicker.yearsBetween(ad.animal.birthdate.toCalendar(), Date().toCalendar())
                    // Age is the whole years from birthdate to today, as returned by
                    // DateTimePicker.yearsBetween, and min and max are both inclusive.
                    age in it.min..it.max
                }
                else -> r
            }
        }
        return r
    }

    private fun postViewState(state: ViewState<CollectionResult<MarketAd>>) {
        marketsState.postValue(state)
    }

    override fun onCleared() {
        super.onCleared()
        listenerRegistrationMarkets.remove()
    }

    /**
     * This block is declared after firestore, marketsState and liveDataFilters, so they are
     * initialized when setFilters runs.
     */
    init {
        setFilters(emptyList())
    }

    val markets: LiveData<ViewState<CollectionResult<MarketAd>>> get() {
        return marketsState
    }

    // EventListener<QuerySnapshot>
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // Always posts Success: a query error is passed to FirestoreResultMapper along with the
        // snapshot rather than posted as Failure. The lambda filters with the current filters,
        // then sorts with StartedAtComparator, which casts each state to PublishedState.
        postViewState(
            ViewState.Success(
                FirestoreResultMapper.fromQuerySnapshot(value, error, MarketMapper)
                { filterMarkets(it, liveDataFilters.value!!).sortedWith(StartedAtComparator()) }
            )
        )
    }
    // EventListener
}
