/*
 * Listens to the published markets that the signed-in user follows and whose publication has not
 * yet ended, and exposes them as a sorted list. refreshFavorites builds the Firestore query,
 * records when it ran in lastDate and replaces any earlier listener. onEvent maps each snapshot
 * with FavoriteMarketMapper and orders it with SortMarketsByStartDate before publishing. The query
 * is started only from init, and the listener is removed in onCleared.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.helpers.FirestoreResultMapper
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketStatus
import com.mirivia.ekismid.util.collectionMarkets
import com.mirivia.ekismid.util.isSameDay
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import java.util.Date

class FavoriteMarketsViewModel : ViewModel(), EventListener<QuerySnapshot> {

    private var lastDate: Date? = null

    /**
     * Needs a signed-in user at construction; with no current user the !! throws.
     */
    private val userId: String = FirebaseAuth.getInstance().currentUser!!.uid
    private val firestore = FirebaseFirestore.getInstance()


    private var listenerRegistrationFavoritesMarkets: ListenerRegistration? = null

    private val _favoritesResult = MutableLiveData<ViewState<CollectionResult<MarketAd>>>()
    val favoritesResult: LiveData<ViewState<CollectionResult<MarketAd>>>
        get() = _favoritesResult

    init {
        refreshFavorites()
    }

    private fun refreshFavorites() {
        // The query is rebuilt at most once per day
        lastDate?.let { updateTime ->
            if (updateTime.isSameDay(Date())) return
        }

        // Fixes the cutoff used by the ends_at filter below, so markets whose publication ended
        // before this moment are left out.
        lastDate = Date()


        // Detaches the earlier listener, if there is one, so only one query stays attached.
        listenerRegistrationFavoritesMarkets?.remove()

        // ends_at is compared with the moment the query was built, not with the time each snapshot
        // arrives.
        listenerRegistrationFavoritesMarkets = firestore.collectionMarkets()
            .whereEqualTo("status", MarketStatus.PUBLISHED.code)
            .whereGreaterThan("publication.ends_at", lastDate!!)
            .whereArrayContains("followers", userId)
            .addSnapshotListener(this)

    }

    private fun setFavoritesResult(value: ViewState<CollectionResult<MarketAd>>) {
        _favoritesResult.value = value
    }

    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        setFavoritesResult(ViewState.Success(FirestoreResultMapper.fromQuerySnapshot(
                snapshot,
                error,
                FavoriteMarketMapper,
                SortMarketsByStartDate::sort
        )))
    }

    override fun onCleared() {
        super.onCleared()
        // The first refreshFavorites call from init always sets this, because lastDate is still
        // null then, so it is non-null here.
        listenerRegistrationFavoritesMarkets!!.remove()
    }
}
