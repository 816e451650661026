/*
 * Builds share requests for animals from a database snapshot whose children are keyed by animal
 * id. fromHashMap walks those children and hands each to from, which reads the animal's name,
 * photo and access data, the request status and permissions. It takes the owner from the first
 * entry under the animal's access owner node. Any child missing a required piece is skipped rather
 * than failing the whole list.
 */
package com.mirivia.ekismid.model

import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optString
import com.google.firebase.database.DataSnapshot

data class ShareRequest(val animalId: String, // id of the animal to be shared
                        val name: String, // name of the animal
                        var mainPhoto: String?, // image associated
                        val owner: UserProfile, // owner of the animal
                        val status: ShareStatus, // status of the share
                        val permissions: Permissions
                        ) {
    /**
     * Each status is matched against its stored code exactly, so the text in the database must be
     * lowercase, such as "accepted".
     */
    enum class ShareStatus(val code:String){
        WAITING("waiting"), ACCEPTED("accepted"), REJECTED("rejected")
    }

    companion object {
        // helper method to safely convert to ShareRequest, else null
        private fun from (dataSnapshot: DataSnapshot, animalId: String): ShareRequest? {
            if(!dataSnapshot.exists()) return null
            val profile = dataSnapshot.optDataSnapshot("profile")?:return null
            val name = profile.optString("name")?: return null
            val mainPhoto = profile.optString("mainPhoto")
            // The match is case-sensitive, so "accepted" gives ACCEPTED while "Accepted" or an
            // absent status drops the request.
            val status= ShareStatus.values().find{it.code == dataSnapshot.optString("status") } ?:return null
            val perm=dataSnapshot.optDataSnapshot("permissions")?:return null
            val access=profile.optDataSnapshot("access")?:return null
            val owner= access.optDataSnapshot("owner")?:return null
            // Only the first owner child in iteration order is used; any further owners are
            // ignored.
            val ownerSingle=owner.children.firstOrNull()?:return null

            val userProfile=ownerSingle.optDataSnapshot("profile")?:return null
            // The owner's child key becomes the UserProfile id.
            val userProfileKey= ownerSingle.key!!
            val ownerFirstName=userProfile.optString("firstName")?:return null
            val ownerLastName=userProfile.optString("lastName")?:return null
            // Permissions come from the request's own "permissions" node, not from the owner's
            // profile.
            val ownerPermissions = Permissions.from(perm)
            val ownerUserProfile = UserProfile(userProfileKey, ownerFirstName, ownerLastName)

            return ShareRequest(animalId, name, mainPhoto, ownerUserProfile, status,
                ownerPermissions)
        }

        // parses the children of the snapshot into ShareRequest values
        fun fromHashMap(dataSnapshot: DataSnapshot): List<ShareRequest> {
            if(!dataSnapshot.exists()) return emptyList()
            val requests = mutableListOf<ShareRequest>()
            for(shareRequest in dataSnapshot.children){
                // Each child's key serves as the animal id, and children that from rejects are
                // silently left out.
                ShareRequest.from(shareRequest, shareRequest.key!!)?.let{
                    requests.add(it)
                }
            }
            timber.log.Timber.tag("UserShareRequest").d(requests.toString())
            return requests
        }
    }

}
