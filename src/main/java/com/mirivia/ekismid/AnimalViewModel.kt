package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.util.getAnimalCaresRef
import com.mirivia.ekismid.util.getAnimalProfileRef
import com.mirivia.ekismid.util.getAnimalTrainingsRef
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Observes an animal's profile, trainings and cares together. Each reference has its own listener
 * feeding its own LiveData.
 */
class AnimalViewModel(val animalId: String) : ViewModel() {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    private val animalRef: DatabaseReference = database.getAnimalProfileRef(animalId)
    private val animalState = MutableLiveData<ViewState<AnimalProfileExtended?>>()
    private val animalSource =
        FirebaseValueListener(animalState) { snapshot ->
            AnimalProfileExtended.from(snapshot, animalId)
        }

    private val workRef: DatabaseReference = database.getAnimalTrainingsRef(animalId)
    private val workState = MutableLiveData<ViewState<List<Training>?>>()
    private val workSource =
        FirebaseValueListener(workState) { snapshot ->
            Training.fromHashMap(snapshot)
        }

    private val treatmentRef: DatabaseReference = database.getAnimalCaresRef(animalId)
    private val treatmentState = MutableLiveData<ViewState<List<Care>?>>()
    private val treatmentSource =
        FirebaseValueListener(treatmentState) { snapshot ->
            Care.fromHashMap(snapshot)
        }

    /**
     * Loading starts as soon as the model is created, before any observer subscribes. LiveData
     * keeps the latest state for observers that attach later.
     */
    init {
        animalRef.addValueEventListener(animalSource)
        workRef.addValueEventListener(workSource)
        treatmentRef.addValueEventListener(treatmentSource)
    }

    /**
     * Every listener added in init must be removed here. Otherwise Firebase keeps delivering to a
     * cleared model and its LiveData.
     */
    override fun onCleared() {
        animalRef.removeEventListener(animalSource)
        workRef.removeEventListener(workSource)
        treatmentRef.removeEventListener(treatmentSource)
        super.onCleared()
    }

    val treatmentLiveData: LiveData<ViewState<List<Care>?>> get() {
        return treatmentState
    }

    val animalLiveData: LiveData<ViewState<AnimalProfileExtended?>> get() {
        return animalState
    }

    val workLiveData: LiveData<ViewState<List<Training>?>> get() {
        return workState
    }

    val trainings get() = workLiveData
    val cares get() = treatmentLiveData
}
