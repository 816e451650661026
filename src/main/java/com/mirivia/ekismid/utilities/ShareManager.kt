/*
 * Writes Realtime Database changes for animal sharing. handleShareRequest records the user's
 * answer to a share request; on acceptance it also links the animal to the user's animals with its
 * owner and permissions. deleteAnimal removes the current user's links to an animal, its trainings
 * and its cares, then returns to UserActivity. Writes are started without waiting for them to
 * complete.
 */
package com.mirivia.ekismid.utilities

import android.content.Intent
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.adapters.UserShareRequestAdapter.RequestClickListener
import com.mirivia.ekismid.model.ShareRequest
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.util.getAnimalProfileAccessSharingUserRef
import com.mirivia.ekismid.util.getUserAnimalRef
import com.mirivia.ekismid.util.getUserCareRef
import com.mirivia.ekismid.util.getUserTrainingRef

object ShareManager {

    fun handleShareRequest(
        activity: UserActivity,
        requestType: RequestClickListener.RequestAction,
        userShareRequest: ShareRequest
    ) {
        val animalId = userShareRequest.animalId
        val ownerId = userShareRequest.owner.id
        // A request without permissions ends here, before even the status is written.
        val requestPermissions = userShareRequest.permissions ?: return

        // Every answer, accepted or not, is stored at users/<userKey>/requests/<animalId>/status.
        activity.database.getReference("users")
            .child(activity.userKey)
            .child("requests")
            .child(animalId)
            .child("status")
            .setValue(requestType.value)

        if (requestType == RequestClickListener.RequestAction.ACCEPTED) {
            val userAnimalRequest =  HashMap<String, Any?>()
            val profile = HashMap<String, Any?>()
            val permissions = HashMap<String, Any?>()

            profile["name"] = userShareRequest.name
            // A null mainPhoto is replaced, so the profile map never holds null there.
            profile["mainPhoto"] = (userShareRequest.mainPhoto
                ?: "")

            userAnimalRequest["profile"] = profile
            userAnimalRequest["ownerId"] = ownerId
            permissions["profileEdit"] = requestPermissions.profileEdit
            permissions["caresCreate"] = requestPermissions.caresCreate
            permissions["caresRead"] = requestPermissions.caresRead
            permissions["trainingsCreate"] = requestPermissions.trainingsCreate
            permissions["trainingsRead"] = requestPermissions.trainingsRead

            userAnimalRequest["permissions"] = permissions

            // updateChildren replaces profile, ownerId and permissions as whole values and leaves
            // the other children of the user's animal node untouched.
            getUserAnimalRef(activity.database, activity.userKey, animalId)
                .updateChildren(userAnimalRequest)
        }
    }


    fun deleteAnimal(activity: AnimalActivity) {
        val animalId = activity.animalKey
        val userId = activity.userKey
        getAnimalProfileAccessSharingUserRef(activity.database, animalId, userId).removeValue()
        getUserAnimalRef(activity.database, userId, animalId).removeValue()

        // Trainings and cares are removed only if the view model currently holds a Success state.
        // While loading or failed, their entries are left in place.
        when (val trainings = activity.animalViewModel.trainings.value) {
            is ViewState.Success ->
                trainings.value?.forEach {
                    activity.database.getUserTrainingRef(userId, it.id)
                        .removeValue()
                }
            else -> {
            }
        }

        when (val cares = activity.animalViewModel.cares.value) {
            is ViewState.Success ->
                cares.value?.forEach {
                    activity.database.getUserCareRef(userId, it.id)
                        .removeValue()
                }
            else -> {
            }
        }

        val intent = Intent(activity, UserActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the back stack, so pressing back cannot return to the
        // deleted animal's screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }

}
