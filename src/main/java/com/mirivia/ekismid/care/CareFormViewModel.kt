/*
 * Loads one care record of an animal from Firebase Realtime Database into observable state, and
 * writes a care edited in a form back. fetch runs on a main-thread coroutine scope tied to this
 * view model's job and publishes Loading, then Success or Failure, through the care LiveData;
 * onCleared cancels that job. saveCare does not use the scope: it builds a field map, deletes
 * stored photos marked for removal, starts uploads of new local photos, and issues two partial
 * updates, one under the animal's care and a summary under the user's care. No returned task is
 * awaited, so callers get no result.
 */
package com.mirivia.ekismid.care

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Care.Companion.CareType
import com.mirivia.ekismid.model.Care.Companion.ReminderDelay
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import com.mirivia.ekismid.util.awaitSingleValue
import com.mirivia.ekismid.util.getAnimalCareRef
import com.mirivia.ekismid.util.getCarePhotoRef
import com.mirivia.ekismid.util.getUserCareRef
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CareFormViewModel : ViewModel() {

    /**
     * Parent of every coroutine started by fetch; cancelling it in onCleared stops a read still in
     * progress.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Holds no value until the first fetch, so the guard in fetch lets that first call through.
     */
    private var careState: MutableLiveData<ViewState<Care?>> = MutableLiveData()

    private fun setCareState(state: ViewState<Care?>) {
        careState.value = state
    }

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    fun fetch(activity: BaseActivity, animalId: String, careId: String) {
        scope.launch {
            // Skip if a fetch is already running or has succeeded
            if (careState.value is ViewState.Loading || careState.value is ViewState.Success) {
                return@launch
            }
            // A Failure or an unset state falls through to here, so calling fetch again after an
            // error retries the read.
            setCareState(ViewState.Loading())

            try {
                val ref = activity.database.getAnimalCareRef(animalId, careId)
                // A missing node gives a null care, which is published as Success(null), not as
                // Failure.
                val care = ref.awaitSingleValue { data ->
                    data.takeIf { it.exists() }?.let { Care.from(it) }
                }
                setCareState(ViewState.Success(care))

            } catch (e: Exception) {
                setCareState(ViewState.Failure(e))
            }
        }
    }

    val care: LiveData<ViewState<Care?>> get() = careState

    /**
     * Timestamps are stored in whole seconds: 1,700,000,000,500 ms becomes 1700000000. typeOther
     * is kept only for CareType.AUTRE and is null otherwise, and a null value in updateChildren
     * removes that child, so switching away from AUTRE clears an old typeOther.
     */
    fun saveCare(
        userId: String,
        isNew: Boolean,
        animalId: String,
        animalName: String,
        careId: String,
        firebaseDatabase: FirebaseDatabase,
        firebaseStorage: FirebaseStorage,
        date: Date,
        careType: CareType,
        typeOther: String?,
        price: Double?,
        worker: UserProfile?,
        misc: String?,
        recallDate: Date?,
        reminderDelay: ReminderDelay?,
        typeInfo: String?,
        albums: List<PhotoSource>
    ) {

        // Care
        val map = hashMapOf<String, Any?>(
            "worker" to worker?.toHashMap(),
            "type" to careType.code,
            "typeOther" to typeOther.takeIf { careType == CareType.AUTRE },
            "startTimestamp" to (date.time / 1000),
            "price" to price,
            "misc" to misc,
            "recallTimestamp" to recallDate?.time?.let { it / 1000 },
            "localNotificationDelay" to reminderDelay?.code,
            "typeInfo" to typeInfo
        )

        // Photos: delete, upload
        albums.filterIsInstance<PhotoSource.StoragePhoto>()
            .filter { it.needToBeDeleted }
            .forEach { it.storageReference.delete() }
        // Only local files still kept are uploaded; a file photo marked for deletion is just
        // skipped.
        albums.filterIsInstance<PhotoSource.FilePhoto>()
            .filter { !it.needToBeDeleted }
            .forEach {
                val ref = firebaseStorage.getCarePhotoRef(careId, it.file.name)
                ref.putFile(Uri.fromFile(it.file))
            }
        // Care photos list
        val photoNames = albums.filter { !it.needToBeDeleted }
            .map { it.getPhotoName() }
        // Names from both stored and new photos not marked for deletion, replacing the whole
        // previous list in this one update.
        map["photoNames"] = photoNames

        // User Care
        val profile = hashMapOf(
            "name" to animalName
        )
        val userCareAnimal = hashMapOf(
            "profile" to profile
        )
        // Summary copy under the user, keyed by animal id so the animal's name travels with the
        // care; price, misc, typeInfo and photoNames are not copied here.
        val userCare = hashMapOf(
            "animal" to hashMapOf(
                animalId to userCareAnimal
            ),
            "worker" to worker?.toHashMap(),
            "startTimestamp" to (date.time / 1000),
            "type" to careType.code,
            "typeOther" to typeOther.takeIf { careType == CareType.AUTRE },
            "recallTimestamp" to recallDate?.let { it.time / 1000 },
            "localNotificationDelay" to reminderDelay?.code

        )

        // The two updates are separate writes, so one can apply while the other fails.
        firebaseDatabase.getAnimalCareRef(animalId, careId).updateChildren(map)
        firebaseDatabase.getUserCareRef(userId, careId).updateChildren(userCare)
    }
}
