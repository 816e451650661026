/*
 * Exposes one care or training record of an animal as LiveData of ViewState, fed by a realtime
 * database listener attached at construction and removed in onCleared. workType picks both the
 * database path and the snapshot parser, so the two always agree, and the result is typed as Work
 * so the view receives either kind.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.util.getAnimalCareRef
import com.mirivia.ekismid.util.getAnimalTrainingRef
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class WorkViewModel(
    private val animalId: String,
    val workType: WorkType,
    private val workId: String
) : ViewModel() {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * This when has no else branch, so adding a WorkType value forces both it and the parser below
     * to handle it.
     */
    private val dataRef: DatabaseReference = when (workType) {
        WorkType.TRAINING -> database.getAnimalTrainingRef(animalId, workId)
        WorkType.CARE -> database.getAnimalCareRef(animalId, workId)
    }

    private val resultState = MutableLiveData<ViewState<Work?>>()

    private val resultSource =
        FirebaseValueListener(resultState) { snapshot ->
            when (workType) {
                WorkType.TRAINING -> Training.from(snapshot)
                WorkType.CARE -> Care.from(snapshot)
            }
        }

    init {
        dataRef.addValueEventListener(resultSource)
    }

    override fun onCleared() {
        dataRef.removeEventListener(resultSource)
        super.onCleared()
    }

    val liveResult: LiveData<ViewState<Work?>> get() {
        return resultState
    }
}
