/*
 * Exposes live market statistics by listening to one Firestore document from init until onCleared.
 * Each snapshot or error is passed to FirestoreResultMapper with MarketStatsMapper, and the result
 * is published wrapped in ViewState.Success.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.helpers.FirestoreResultMapper
import com.mirivia.ekismid.market.MarketStats
import com.mirivia.ekismid.util.documentStats
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

class MarketStatsViewModel : ViewModel(), EventListener<DocumentSnapshot> {

    private val firestore = FirebaseFirestore.getInstance()
    private val statsRegistration: ListenerRegistration
    private val _statsResult = MutableLiveData<ViewState<DocumentResult<MarketStats>>>()

    init {
        // Attached at construction, so statsResult starts updating without any call from the UI.
        statsRegistration = documentStats(firestore).addSnapshotListener(this)
    }

    val statsResult: LiveData<ViewState<DocumentResult<MarketStats>>>
        get() =  _statsResult


    private fun setStatsResult(value: ViewState<DocumentResult<MarketStats>>) {
        // Uses setValue, so this must run on the main thread.
        _statsResult.value = value
    }

    /**
     * Errors are not split out here; even a failed event is published as Success, carrying
     * whatever the mapper builds from it.
     */
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        setStatsResult(ViewState.Success(FirestoreResultMapper.fromDocumentSnapshot(
            snapshot,
            error,
            MarketStatsMapper
        )))
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches the listener so no more snapshots reach a cleared ViewModel.
        statsRegistration.remove()
    }
}
