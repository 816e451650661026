/*
 * Keeps one user's profile live. It registers a value listener on that user's profile node when
 * created and removes it when cleared. Every data change becomes a Success and a cancellation
 * becomes a Failure on viewState. Loading is set before the listener is added, so observers never
 * see an empty state.
 */
package com.mirivia.ekismid.userprofile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.util.getUserProfileRef
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class UserProfileViewModel(val userId: String) : ViewModel() {

    private val _viewState = MutableLiveData<ViewState<UserProfileExtended?>>()
    val viewState: LiveData<ViewState<UserProfileExtended?>>
        get() = _viewState

    private val userRef = FirebaseDatabase.getInstance().getUserProfileRef(userId)

    private val listener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            setState(ViewState.Failure(databaseError.toException()))
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Runs for the first read and again after each change, and each call replaces the
            // previous state.
            setState(ViewState.Success(UserProfileExtended.from(dataSnapshot, userId)))
        }
    }

    init {
        setState(ViewState.Loading())
        userRef.addValueEventListener(listener)
    }

    override fun onCleared() {
        // Removing the same listener instance stops updates once the view model is gone.
        userRef.removeEventListener(listener)
        super.onCleared()
    }

    private fun setState(state: ViewState<UserProfileExtended?>) {
        _viewState.value = state
    }
}
