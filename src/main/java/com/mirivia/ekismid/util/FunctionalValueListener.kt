/*
 * Adapts two lambdas into a Firebase ValueEventListener: data changes go to the first callback,
 * and cancellations, with their DatabaseError, go to the second.
 */
package com.mirivia.ekismid.util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FunctionalValueListener(
    private val onDataChangeCallback: (DataSnapshot) -> Unit,
    private val onErrorCallback: (DatabaseError) -> Unit,
) : ValueEventListener {
    override fun onDataChange(data: DataSnapshot) = onDataChangeCallback(data)
    override fun onCancelled(error: DatabaseError) = onErrorCallback(error)
}
