/*
 * Connects a Realtime Database value listener to LiveData. Each snapshot is mapped by the supplied
 * function and posted as Success. A cancellation is posted as Failure, carrying the error's
 * exception.
 */
package com.mirivia.ekismid

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import androidx.lifecycle.MutableLiveData

class FirebaseValueListener<T>(
    private val viewStateLiveData: MutableLiveData<ViewState<T>>,
    private val onDataChange: (dataSnapshot: DataSnapshot) -> T): ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        viewStateLiveData.postValue(ViewState.Failure(databaseError.toException()))
    }

    override fun onDataChange(dataSnaphot: DataSnapshot) {
        viewStateLiveData.postValue(ViewState.Success(onDataChange.invoke(dataSnaphot)))
    }

}
