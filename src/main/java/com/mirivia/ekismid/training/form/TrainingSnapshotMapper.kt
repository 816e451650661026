/*
 * Turns a database snapshot into a Training, or gives null when the node does not exist.
 */
package com.mirivia.ekismid.training.form

import com.mirivia.ekismid.model.Training
import com.google.firebase.database.DataSnapshot

internal object TrainingSnapshotMapper: (DataSnapshot) -> Training? {
    override fun invoke(dataSnapshot: DataSnapshot): Training? {
        return (if (dataSnapshot.exists()) dataSnapshot else null)?.let {Training.from(it)}
    }
}
