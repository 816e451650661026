/*
 * Holds five yes-or-no rights read from a Firebase DataSnapshot, one child key per flag, and can
 * report whether every one of them is granted.
 */
package com.mirivia.ekismid.model

import com.mirivia.ekismid.util.optBoolean
import com.google.firebase.database.DataSnapshot
import java.io.Serializable

data class Permissions(
        val profileEdit: Boolean,
        val caresRead: Boolean,
        val caresCreate: Boolean,
        val trainingsRead: Boolean,
        val trainingsCreate: Boolean
) : Serializable {

    companion object {

        /**
         * Each right is read by its own child key; wherever optBoolean yields null, that right
         * falls back to false instead of failing.
         */
        fun from(dataSnapshot: DataSnapshot): Permissions {
            return Permissions(
                    profileEdit = dataSnapshot.optBoolean("profileEdit") ?: false,
                    trainingsCreate = dataSnapshot.optBoolean("trainingsCreate") ?: false,
                    trainingsRead = dataSnapshot.optBoolean("trainingsRead") ?: false,
                    caresCreate = dataSnapshot.optBoolean("caresCreate") ?: false,
                    caresRead = dataSnapshot.optBoolean("caresRead") ?: false
            )
        }
    }

    /**
     * True only when all five flags are true, so a single missing right makes it false.
     */
    fun hasAllRights(): Boolean {
        return profileEdit && caresRead && caresCreate && trainingsRead && trainingsCreate
    }
}
