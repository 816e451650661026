/*
 * Listens to every market ad whose user.id equals the signed-in user, whatever its status, and
 * posts each result as Success after mapping and sorting by update time. The listener is
 * registered in a property initializer and removed in onCleared. No Loading state is ever posted,
 * so observers see nothing until the first event.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.helpers.FirestoreResultMapper
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.util.collectionMarkets
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class UserMarketsViewModel : ViewModel(), EventListener<QuerySnapshot> {
    /**
     * Throws if no user is signed in. It is declared before the registration below so the query
     * uses a set id.
     */
    private val userId = FirebaseAuth.getInstance().currentUser!!.uid

    private val firestore = FirebaseFirestore.getInstance()

    private val marketsState = MutableLiveData<ViewState<CollectionResult<MarketAd>>>()

    /**
     * marketsState is initialized above this line, so a callback can post into it as soon as the
     * listener is added.
     */
    private val listenerRegistration = firestore.collectionMarkets().whereEqualTo("user.id", userId).addSnapshotListener(this)

    private fun postViewState(state: ViewState<CollectionResult<MarketAd>>) {
        marketsState.postValue(state)
    }

    override fun onCleared() {
        super.onCleared()
        listenerRegistration.remove()
    }

    val markets: LiveData<ViewState<CollectionResult<MarketAd>>> get() {
        return marketsState
    }

    // EventListener<QuerySnapshot>
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // A query error is passed to FirestoreResultMapper along with the snapshot instead of
        // being posted as Failure.
        postViewState(
            ViewState.Success(
                FirestoreResultMapper.fromQuerySnapshot(
                    value,
                    error,
                    UserMarketMapper,
                    UserMarketsSorter
                )
            )
        )
    }
    // EventListener
}
