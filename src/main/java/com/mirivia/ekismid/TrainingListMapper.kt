/*
 * Function object mapping a Realtime Database snapshot to a list of Training through
 * Training.fromHashMap.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.model.Training
import com.google.firebase.database.DataSnapshot

object TrainingListMapper : (DataSnapshot) -> List<Training> {
    override fun invoke(dataSnapshot: DataSnapshot): List<Training> {
        return Training.fromHashMap(dataSnapshot)
    }

}
