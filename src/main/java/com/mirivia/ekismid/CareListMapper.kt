/*
 * Function object that turns a Realtime Database snapshot into a list of Care through
 * Care.fromHashMap.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.model.Care
import com.google.firebase.database.DataSnapshot

object CareListMapper : (DataSnapshot) -> List<Care> {
    override fun invoke(dataSnapshot: DataSnapshot): List<Care> {
        return Care.fromHashMap(dataSnapshot)
    }

}
