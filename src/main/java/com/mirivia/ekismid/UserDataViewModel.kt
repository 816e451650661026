package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.TextContent
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.model.ShareRequest
import com.mirivia.ekismid.util.getUserAnimalsRef
import com.mirivia.ekismid.util.getUserCaresRef
import com.mirivia.ekismid.util.getUserProfileRef
import com.mirivia.ekismid.util.getUserRequestsRef
import com.mirivia.ekismid.util.getUserTrainingsRef
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * Streams five Realtime Database nodes for the signed-in user, each into its own ViewState
 * LiveData. All listeners attach in init and detach in onCleared.
 */
class UserDataViewModel : ViewModel() {

    private val loadingState = MutableLiveData<TextContent?>()

    private val database = FirebaseDatabase.getInstance()
    /**
     * Needs a signed-in user, because a null currentUser throws during construction.
     */
    private val userId = FirebaseAuth.getInstance().currentUser!!.uid

    // USER PROFILE
    private val userRef = database.getUserProfileRef(userId)

    private val profileState = MutableLiveData<ViewState<UserProfileExtended?>>()

    private val profileListener = FirebaseValueListener(profileState) {
            dataSnapshot -> UserProfileExtended.from(dataSnapshot, userId)
    }
    // USER PROFILE

    // TRAININGS
    private val profileRef = database.getUserTrainingsRef(userId)

    private val itemsState = MutableLiveData<ViewState<List<Training>>>()

    private val itemsListener = FirebaseValueListener(itemsState, ItemListMapper)

    // CARES
    private val itemsRef = database.getUserCaresRef(userId)

    private val ownedState = MutableLiveData<ViewState<List<Care>>>()

    private val ownedListener = FirebaseValueListener(ownedState, OwnedListMapper)

    // ANIMALS
    private val ownedRef = database.getUserAnimalsRef(userId)

    private val zoneState = MutableLiveData<ViewState<Map<String, UserAnimalsAccess>>>()

    private val zoneListener = FirebaseValueListener(zoneState, ZoneMapMapper)

    // REQUESTS
    private val zoneRef = database.getUserRequestsRef(userId)

    private val listState = MutableLiveData<ViewState<List<ShareRequest>>>()

    private val listListener = FirebaseValueListener(listState, ProfileListMapper)

    init {
        // The shared profile text starts out null and is filled later through setUserProfile.
        loadingState.postValue(null)

        // USER PROFILE
        userRef.addValueEventListener(profileListener)

        // TRAININGS
        profileRef.addValueEventListener(itemsListener)

        // CARES
        itemsRef.addValueEventListener(ownedListener)

        // ANIMALS
        ownedRef.addValueEventListener(zoneListener)

        // REQUESTS
        zoneRef.addValueEventListener(listListener)
    }

    /**
     * Each listener is removed from the same reference it was added to. A listener left attached
     * keeps posting into these LiveData objects.
     */
    override fun onCleared() {
        // USER PROFILE
        userRef.removeEventListener(profileListener)

        // TRAININGS
        profileRef.removeEventListener(itemsListener)

        // CARES
        itemsRef.removeEventListener(ownedListener)

        // ANIMALS
        ownedRef.removeEventListener(zoneListener)

        // REQUESTS
        zoneRef.removeEventListener(listListener)

        super.onCleared()
    }

    val zoneLiveData: LiveData<ViewState<Map<String, UserAnimalsAccess>>> get() {
        return zoneState
    }

    val cares: LiveData<ViewState<List<Care>>> get() {
        return ownedState
    }

    // USER PROFILE
    val profileLiveData: LiveData<ViewState<UserProfileExtended?>> get() {
        return profileState
    }
    // USER PROFILE

    // SHARING REQUESTS
    val listLiveData: LiveData<ViewState<List<ShareRequest>>> get() {
        return listState
    }
    // SHARING REQUESTS

    // TRAININGS
    val trainings: LiveData<ViewState<List<Training>>> get() {
        return itemsState
    }

    val loading: LiveData<TextContent?> get() {
        return loadingState
    }

    val userAnimalsAccessLiveData get() = zoneLiveData
    val animalsAccess get() = zoneLiveData
    val currentUser get() = profileLiveData
    val profile get() = profileLiveData
    val shareRequests get() = listLiveData

    /**
     * Uses postValue, so this can be called from any thread, and observers receive the value later
     * on the main thread.
     */
    fun setUserProfile(profile: TextContent?) {
        loadingState.postValue(profile)
    }

}
