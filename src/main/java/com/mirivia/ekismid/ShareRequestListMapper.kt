/*
 * Function object mapping a Realtime Database snapshot to a list of ShareRequest through
 * ShareRequest.fromHashMap.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.model.ShareRequest
import com.google.firebase.database.DataSnapshot

object ShareRequestListMapper : (DataSnapshot) -> List<ShareRequest> {
    override fun invoke(dataSnapshot: DataSnapshot): List<ShareRequest> {
        return ShareRequest.fromHashMap(dataSnapshot)
    }

}
