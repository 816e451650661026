/*
 * Loads a user's profile from Firebase Realtime Database for a form and writes edited contact
 * fields back. fetch launches a main-thread coroutine tied to this view model's job, publishes
 * Loading, then Success with the parsed profile or Failure; onCleared cancels the job.
 * updateProfile needs no prior fetch and does not wait for the write to finish.
 */
package com.mirivia.ekismid.profile.form

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.util.awaitSingleValue
import com.mirivia.ekismid.util.getUserProfileRef
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UserProfileFormViewModel : ViewModel() {

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Unset until the first fetch; after a Failure, calling fetch again retries.
     */
    private var profileState: MutableLiveData<ViewState<UserProfileExtended?>> = MutableLiveData()

    private fun setProfileState(state: ViewState<UserProfileExtended?>) {
        profileState.value = state
    }

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    fun fetch(activity: BaseActivity, userId: String) {
        scope.launch {
            // Skip if a fetch is already running or has succeeded
            if (profileState.value is ViewState.Loading || profileState.value is ViewState.Success) {
                return@launch
            }
            setProfileState(ViewState.Loading())

            try {
                val ref = activity.database.getUserProfileRef(userId)
                // The user id is passed to UserProfileExtended.from separately from the snapshot;
                // any exception from the read or the parse ends in Failure.
                val profile = ref.awaitSingleValue {
                    UserProfileExtended.from(it, userId)
                }
                setProfileState(ViewState.Success(profile))

            } catch (e: Exception) {
                setProfileState(ViewState.Failure(e))
            }
        }
    }

    /**
     * Returns the same LiveData each time, so all observers see every state fetch sets.
     */
    fun getProfile(): LiveData<ViewState<UserProfileExtended?>> = profileState

    fun updateProfile(
        userId: String,
        firebaseDatabase: FirebaseDatabase,
        firstName: String,
        lastName: String,
        email: String,
        street: String?,
        street2: String?,
        zipCode: String?,
        city: String?,
        country: String?,
        mobile: String?
    ) {
        val ref = firebaseDatabase.getUserProfileRef(userId)
        // Null address or mobile values remove those children in this partial update; profile
        // children not named in the map stay as they are.
        val map = hashMapOf<String, Any?>(
            "firstName" to firstName,
            "lastName" to lastName,
            "email" to email,
            "street" to street,
            "street2" to street2,
            "zipCode" to zipCode,
            "city" to city,
            "country" to country,
            "mobile" to mobile
        )
        // profileState is not touched here, so while it holds Success a later fetch will not
        // reload the edited profile.
        ref.updateChildren(map)
    }
}
