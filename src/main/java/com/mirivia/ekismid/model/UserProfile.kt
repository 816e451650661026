/*
 * Holds a user's id and name as read from a database snapshot. It offers a display name and can
 * rebuild the same name data as nested maps keyed by the id. It implements Serializable, so
 * instances can be passed around as serialized values.
 */
package com.mirivia.ekismid.model

import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optString
import com.google.firebase.database.DataSnapshot
import java.io.Serializable

data class UserProfile(
    val id: String,
    val firstName: String,
    val lastName: String
) : Serializable {
    /**
     * Gives "" unless both names are non-blank, so "Ana" with a last name of " " yields "" rather
     * than "Ana  ".
     */
    val safeUserName: String
        get() {
            return if (firstName.isNotBlank() && lastName.isNotBlank()) {
                "$firstName $lastName"
            } else ""
        }

    companion object {
        /**
         * Returns null when the profile node or either name field is missing; empty names are
         * accepted as they are.
         */
        fun from(dataSnapshotUser: DataSnapshot): UserProfile? {
            val profile = dataSnapshotUser.optDataSnapshot("profile") ?: return null
            val id = dataSnapshotUser.key!!
            val firstName = profile.optString("firstName") ?: return null
            val lastName = profile.optString("lastName") ?: return null

            return UserProfile(id = id, firstName = firstName, lastName = lastName)
        }
    }

    /**
     * Builds the nested shape {id: {"profile": {"firstName", "lastName"}}}, the same child path
     * that from reads the names from.
     */
    fun toHashMap(): MutableMap<String, Map<String, Map<String, String>>> {
        return HashMap<String, Map<String, Map<String, String>>>().apply {
            put(id, HashMap<String, Map<String, String>>().apply {
                put("profile", HashMap<String, String>().apply {
                    put("firstName", firstName)
                    put("lastName", lastName)
                })
            })
        }
    }
}
