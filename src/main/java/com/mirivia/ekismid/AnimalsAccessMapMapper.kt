/*
 * Adapts UserAnimalsAccess.fromHashMap into a function value that turns a Realtime Database
 * snapshot into a map keyed by string.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.model.UserAnimalsAccess
import com.google.firebase.database.DataSnapshot

object AnimalsAccessMapMapper : (DataSnapshot) -> Map<String, UserAnimalsAccess> {
    override fun invoke(dataSnapshot: DataSnapshot): Map<String, UserAnimalsAccess> {
        return UserAnimalsAccess.fromHashMap(dataSnapshot)
    }

}
