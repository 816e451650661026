/*
 * Keeps two live feeds for one animal id: a Firestore snapshot listener on a market document and a
 * Realtime Database value listener on the animal profile. Both are attached in init and detached
 * in onCleared, so each LiveData keeps updating for as long as the ViewModel lives. Market
 * snapshots and errors go together to FirestoreResultMapper with MarketDocumentMapper and are
 * always published wrapped in ViewState.Success. Profile data reaches animalLiveData through
 * FirebaseValueListener.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.helpers.FirestoreResultMapper
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.util.documentMarket
import com.mirivia.ekismid.util.getAnimalProfileRef
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

class AnimalMarketViewModel(val animalId: String) : ViewModel(), EventListener<DocumentSnapshot> {

    private val database = FirebaseDatabase.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Assigned once in init and needed again in onCleared to detach the market listener.
     */
    private val animalRegistration: ListenerRegistration

    private val _marketResult = MutableLiveData<ViewState<DocumentResult<MarketAd>>>()
    val marketResult: LiveData<ViewState<DocumentResult<MarketAd>>> get() =  _marketResult
    /**
     * Must stay declared above init, because initializers and init run in declaration order and
     * init reads this reference.
     */
    private val animalRef = database.getAnimalProfileRef(animalId)

    private val _animalLiveData = MutableLiveData<ViewState<AnimalProfileExtended?>>()
    val animalLiveData: LiveData<ViewState<AnimalProfileExtended?>>
        get() = _animalLiveData

    /**
     * Maps each profile snapshot with AnimalProfileExtended.from and the fixed animalId, writing
     * the result into _animalLiveData.
     */
    private val animalObserver = FirebaseValueListener(_animalLiveData) {
        AnimalProfileExtended.from(it, animalId)
    }

    init {
        animalRegistration = documentMarket(firestore, animalId).addSnapshotListener(this)
        animalRef.addValueEventListener(animalObserver)
    }

    private fun setMarketResult(value: ViewState<DocumentResult<MarketAd>>) {
        // Uses setValue, which LiveData allows only on the main thread.
        _marketResult.value = value
    }

    /**
     * Runs for every change or failure; the error is not handled here but passed to the mapper
     * along with the possibly null snapshot.
     */
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        setMarketResult(ViewState.Success(FirestoreResultMapper.fromDocumentSnapshot(
                snapshot,
                error,
                MarketDocumentMapper
        )))
    }

    override fun onCleared() {
        // Both listeners are removed so no callback writes into LiveData after clearing.
        animalRegistration.remove()
        animalRef.removeEventListener(animalObserver)
        super.onCleared()
    }
}
