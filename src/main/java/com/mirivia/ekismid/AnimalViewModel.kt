/*
 * Exposes one animal's profile, its trainings and its cares as three LiveData streams of
 * ViewState, each fed by a realtime database listener. Each stream pairs a database reference, a
 * MutableLiveData and a FirebaseValueListener built over that state with a lambda that maps a
 * snapshot to model objects. The listeners are attached in init when the model is built and
 * detached in onCleared, so observers only read the exposed LiveData and never touch the database.
 */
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

class AnimalViewModel(val animalId: String) : ViewModel() {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    private val animalRef: DatabaseReference = database.getAnimalProfileRef(animalId)
    private val animalState = MutableLiveData<ViewState<AnimalProfileExtended?>>()
    /**
     * The profile conversion needs animalId as well as the snapshot, unlike the training and care
     * list conversions below.
     */
    private val animalSource =
        FirebaseValueListener(animalState) { snapshot ->
            AnimalProfileExtended.from(snapshot, animalId)
        }

    private val trainingsRef: DatabaseReference = database.getAnimalTrainingsRef(animalId)
    private val trainingsState = MutableLiveData<ViewState<List<Training>?>>()
    private val trainingsSource =
        FirebaseValueListener(trainingsState) { snapshot ->
            Training.fromHashMap(snapshot)
        }

    private val caresRef: DatabaseReference = database.getAnimalCaresRef(animalId)
    private val caresState = MutableLiveData<ViewState<List<Care>?>>()
    private val caresSource =
        FirebaseValueListener(caresState) { snapshot ->
            Care.fromHashMap(snapshot)
        }

    init {
        animalRef.addValueEventListener(animalSource)
        trainingsRef.addValueEventListener(trainingsSource)
        caresRef.addValueEventListener(caresSource)
    }

    /**
     * Removes the same listener instances that init added; without this the database would keep
     * calling them after the view model is gone.
     */
    override fun onCleared() {
        animalRef.removeEventListener(animalSource)
        trainingsRef.removeEventListener(trainingsSource)
        caresRef.removeEventListener(caresSource)
        super.onCleared()
    }

    val cares: LiveData<ViewState<List<Care>?>> get() {
        return caresState
    }

    val animalLiveData: LiveData<ViewState<AnimalProfileExtended?>> get() {
        return animalState
    }

    val trainings: LiveData<ViewState<List<Training>?>> get() {
        return trainingsState
    }

}
