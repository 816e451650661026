/*
 * Turns a database snapshot of a user's animal entries into access records keyed by animal id,
 * then answers permission checks on those records. fromHashMap walks the child entries and passes
 * each one to from, which drops entries that lack needed fields and fills in defaults for the
 * rest. hasAccess then combines three things: whether the user is the owner, the permission flags,
 * and whether the status is unlocked.
 */
package com.mirivia.ekismid.model

import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optString
import com.google.firebase.database.DataSnapshot
import timber.log.Timber

data class
UserAnimalsAccess(
    val animalId: String,
    val name: String,
    val mainPhoto: String?,
    private val ownerId: String,
    val status: AnimalProfileExtended.AnimalProfileFactory.AnimalStatus,
    val species: AnimalProfileExtended.AnimalProfileFactory.Species?,
    val speciesOther: String?,
    val permissions: Permissions
) {

    private fun isOwner(userId: String) = ownerId == userId

    // Cares, training and sharing writes also need an unlocked status, so even the owner is
    // refused while the animal is locked; VISIBILITY is granted to any user.
    fun hasAccess(userId: String, access: AccessLevel): Boolean {
        return when (access) {
            AccessLevel.VISIBILITY -> true
            AccessLevel.OWNER -> isOwner(userId)
            AccessLevel.PROFILE_WRITE -> isOwner(userId) || permissions.profileEdit
            AccessLevel.CARES_READ -> isOwner(userId) || permissions.caresRead
            AccessLevel.CARES_WRITE -> status.isUnlocked() && (isOwner(userId) || permissions.caresCreate)
            AccessLevel.TRAINING_READ -> isOwner(userId) || permissions.trainingsRead
            AccessLevel.TRAINING_WRITE -> status.isUnlocked() && (isOwner(userId) || permissions.trainingsCreate)
            AccessLevel.ANIMAL_SHARE -> status.isUnlocked() && isOwner(userId)
        }
    }

    // Entries with a LEGACY status and no species are treated as horses, so older records without
    // a species still count.
    fun isAHorse() = species?.isAHorse() == true ||
        (status == AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.LEGACY && species == null)

    companion object {

        // Returns an empty map when the snapshot does not exist; children that from rejects are
        // silently left out rather than reported.
        fun fromHashMap(dataSnapshot: DataSnapshot): Map<String, UserAnimalsAccess> {
            if (!dataSnapshot.exists()) return emptyMap()

            val result = HashMap<String, UserAnimalsAccess>()

            for (animalAccess in dataSnapshot.children) {

                val animalId = animalAccess.key!!
                val userAnimalAccess = from(animalAccess, animalId)
                if (userAnimalAccess != null) {
                    result[animalId] = userAnimalAccess
                }
            }

            return result
        }

        // Returns null when ownerId is missing or empty, when the profile node is missing, or when
        // the profile name is missing or empty.
        private fun from(animalAccess: DataSnapshot, animalId: String): UserAnimalsAccess? {
            if (!animalAccess.exists()) return null

            val ownerId = animalAccess.optString("ownerId")
                ?.takeIf { it.isNotEmpty() } ?: return null

            val profile = animalAccess.optDataSnapshot("profile") ?: return null
            val animalName = profile.optString("name")
                ?.takeIf { it.isNotEmpty() } ?: return null
            // An empty photo string becomes null here, and the constructor call below turns null
            // into "", so mainPhoto from this path is never null.
            val animalPhoto = profile.optString("mainPhoto")?.takeIf { it.isNotEmpty() }
            // Unknown status codes fall back to REGULAR, a missing status means LEGACY
            val status = profile.optString("status")?.let {
                AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.matchOrNull(it) ?: AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.REGULAR
            } ?: AnimalProfileExtended.AnimalProfileFactory.AnimalStatus.LEGACY

            // Species is null when the field is missing or no enum code equals the stored string;
            // speciesOther is kept as read, even when empty.
            val species = profile.optString("species")?.let {
                AnimalProfileExtended.AnimalProfileFactory.Species.values().firstOrNull { s -> s.code == it }
            }
            val speciesOther = profile.optString("speciesOther")

            // With no permissions node every flag is false, so only the owner passes the
            // flag-based checks.
            val permissions = animalAccess.optDataSnapshot("permissions")?.let {
                Permissions.from(it)
            } ?: Permissions(false, false, false, false, false)

            val result = UserAnimalsAccess(
                animalId = animalId,
                name = animalName,
                mainPhoto = animalPhoto ?: "",
                ownerId = ownerId,
                status = status,
                species = species,
                speciesOther = speciesOther,
                permissions = permissions
            )

            Timber.tag("UserAnimalsAccess").d(result.toString())

            return result
        }

        enum class AccessLevel {
            VISIBILITY, OWNER, PROFILE_WRITE, CARES_READ, CARES_WRITE, TRAINING_READ, TRAINING_WRITE, ANIMAL_SHARE
        }
    }
}
