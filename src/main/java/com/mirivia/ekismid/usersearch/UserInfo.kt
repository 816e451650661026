/*
 * Holds one user's id, first and last name and admin flag, and builds a list of these from a
 * Firebase snapshot whose children are user records. fromSnapshot reads each child's id,
 * firstName, lastName and admin values and keeps only complete entries. Equality and hashing cover
 * all four fields, and Serializable lets instances travel in Intent extras.
 */
package com.mirivia.ekismid.usersearch

import com.mirivia.ekismid.util.optBoolean
import com.mirivia.ekismid.util.optString
import com.google.firebase.database.DataSnapshot
import java.io.Serializable

/*
 * A simple class which contains all of the basic profile info for a given user
 */
class UserInfo(val userId: String, val firstName: String, val lastName: String, val isAdmin: Boolean): Serializable  {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is UserInfo) return false

        return userId == other.userId &&
                firstName == other.firstName &&
                lastName == other.lastName &&
                isAdmin == other.isAdmin
    }

    /**
     * Combines the four fields with the usual 31 multiplier, so users that are equal under equals
     * also hash alike.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + firstName.hashCode()
        result = 31 * result + lastName.hashCode()
        result = 31 * result + (if (isAdmin) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "EkismUserInfo(id=$userId, firstName=$firstName, lastName=$lastName, admin=$isAdmin)"
    }

    companion object {
        fun fromSnapshot(usersSnapshot: DataSnapshot): List<UserInfo> {
            // If exists() is false, no users are returned.
            if (!usersSnapshot.exists()) {
                return emptyList()
            }

            // Entries without an id, first name or last name are skipped
            val members = ArrayList<UserInfo>()
            for (userSnapshot in usersSnapshot.children) {
                val id = userSnapshot.optString("id")
                // Names are trimmed before the emptiness test below, so a name made only of spaces
                // is skipped; the id is not trimmed.
                val firstName = userSnapshot.optString("firstName")?.trim()
                val lastName = userSnapshot.optString("lastName")?.trim()
                // A missing or unreadable admin value counts as false.
                val isAdmin = userSnapshot.optBoolean("admin") ?: false

                if (id?.isNotEmpty() == true && firstName?.isNotEmpty() == true && lastName?.isNotEmpty() == true) {
                    members.add(UserInfo(id, firstName, lastName, isAdmin))
                }
            }
            timber.log.Timber.tag("EkismUsersInfo").d(members.toString())

            return members
        }

    }
}
