/*
 * Subscribes to five Realtime Database paths of the signed-in user for this ViewModel's lifetime:
 * profile, trainings, cares, animal access and share requests. Each path has a
 * FirebaseValueListener that maps snapshots into its own LiveData as Success or Failure. init
 * attaches the listeners and onCleared detaches the same instances. A separate nullable loading
 * text is posted through setLoading.
 */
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

class UserDataViewModel : ViewModel() {

    /**
     * A null value means no loading text is shown.
     */
    private val loadingState = MutableLiveData<TextContent?>()

    private val database = FirebaseDatabase.getInstance()
    /**
     * Throws NullPointerException if no user is signed in. The id stays fixed for this ViewModel's
     * lifetime, so every reference below points at that user.
     */
    private val userId = FirebaseAuth.getInstance().currentUser!!.uid

    // USER PROFILE
    private val profileRef = database.getUserProfileRef(userId)

    private val profileState = MutableLiveData<ViewState<UserProfileExtended?>>()

    /**
     * Unlike the other paths, the profile mapper also receives userId, and its result may be null.
     */
    private val profileListener = FirebaseValueListener(profileState) {
            dataSnapshot -> UserProfileExtended.from(dataSnapshot, userId)
    }
    // USER PROFILE

    // TRAININGS
    private val trainingsRef = database.getUserTrainingsRef(userId)

    private val trainingsState = MutableLiveData<ViewState<List<Training>>>()

    /**
     * The mapper objects act directly as the snapshot-to-value function.
     */
    private val trainingsListener = FirebaseValueListener(trainingsState, TrainingListMapper)

    // CARES
    private val caresRef = database.getUserCaresRef(userId)

    private val caresState = MutableLiveData<ViewState<List<Care>>>()

    private val caresListener = FirebaseValueListener(caresState, CareListMapper)

    // ANIMALS
    private val animalsAccessRef = database.getUserAnimalsRef(userId)

    private val animalsAccessState = MutableLiveData<ViewState<Map<String, UserAnimalsAccess>>>()

    private val animalsAccessListener = FirebaseValueListener(animalsAccessState, AnimalsAccessMapMapper)

    // REQUESTS
    private val shareRequestsRef = database.getUserRequestsRef(userId)

    private val shareRequestsState = MutableLiveData<ViewState<List<ShareRequest>>>()

    private val shareRequestsListener = FirebaseValueListener(shareRequestsState, ShareRequestListMapper)

    /**
     * Runs after every field above it is initialized, so the references and listeners exist. No
     * Loading is posted, so each state LiveData holds no value until its first callback.
     */
    init {
        // The loading text starts out null (no overlay) and is set later through setLoading.
        loadingState.postValue(null)

        // USER PROFILE
        profileRef.addValueEventListener(profileListener)

        // TRAININGS
        trainingsRef.addValueEventListener(trainingsListener)

        // CARES
        caresRef.addValueEventListener(caresListener)

        // ANIMALS
        animalsAccessRef.addValueEventListener(animalsAccessListener)

        // REQUESTS
        shareRequestsRef.addValueEventListener(shareRequestsListener)
    }

    /**
     * removeEventListener needs the very instances that were added, which is why each listener is
     * kept in a field.
     */
    override fun onCleared() {
        // USER PROFILE
        profileRef.removeEventListener(profileListener)

        // TRAININGS
        trainingsRef.removeEventListener(trainingsListener)

        // CARES
        caresRef.removeEventListener(caresListener)

        // ANIMALS
        animalsAccessRef.removeEventListener(animalsAccessListener)

        // REQUESTS
        shareRequestsRef.removeEventListener(shareRequestsListener)

        super.onCleared()
    }

    val animalsAccess: LiveData<ViewState<Map<String, UserAnimalsAccess>>> get() {
        return animalsAccessState
    }

    val cares: LiveData<ViewState<List<Care>>> get() {
        return caresState
    }

    // USER PROFILE
    val profile: LiveData<ViewState<UserProfileExtended?>> get() {
        return profileState
    }
    // USER PROFILE

    // SHARING REQUESTS
    val shareRequests: LiveData<ViewState<List<ShareRequest>>> get() {
        return shareRequestsState
    }
    // SHARING REQUESTS

    // TRAININGS
    val trainings: LiveData<ViewState<List<Training>>> get() {
        return trainingsState
    }

    val loading: LiveData<TextContent?> get() {
        return loadingState
    }


    /**
     * postValue makes this callable from any thread. If it is called several times before the main
     * thread runs, only the last value is delivered.
     */
    fun setLoading(loading: TextContent?) {
        loadingState.postValue(loading)
    }

}
