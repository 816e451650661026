/*
 * Backs an animal profile form. fetch loads one animal profile from the realtime database into a
 * LiveData view state, and saveAnimal writes the edited form back. Fetching runs on a main-thread
 * coroutine scope whose job is cancelled when the view model is cleared. Saving is not tracked in
 * that state: it starts photo uploads and deletions in storage, then updates two database nodes,
 * the animal profile and the user's summary of that animal, and returns without waiting for any of
 * them.
 */
package com.mirivia.ekismid.animalform

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.AnimalStatus
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import com.mirivia.ekismid.work.entry.photo.PhotoSource.FilePhoto
import com.mirivia.ekismid.work.entry.photo.PhotoSource.StoragePhoto
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.util.awaitSingleValue
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.util.getAnimalProfileRef
import com.mirivia.ekismid.util.getUserAnimalRef
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class AnimalProfileFormViewModel : ViewModel() {

	/**
	 * Parent of every coroutine launched by fetch; cancelling it in onCleared stops a fetch still
	 * in flight, so it cannot set state after the screen is gone.
	 */
	private val job = Job()
	private val scope = CoroutineScope(Dispatchers.Main + job)
	/**
	 * Starts with no value, so the first fetch passes the guard; a Failure also passes it, which
	 * lets a later call retry.
	 */
	private var _liveState = MutableLiveData<ViewState<AnimalProfileExtended?>>()
	val modelState: LiveData<ViewState<AnimalProfileExtended?>>
		get() = _liveState

	override fun onCleared() {
		job.cancel()
		super.onCleared()
	}

	private fun setState(state: ViewState<AnimalProfileExtended?>) {
		_liveState.value = state
	}

	fun fetch(activity: BaseActivity, animalId: String) {
		scope.launch {
			// Don't fetch again while a fetch is running or once it has succeeded
			if (_liveState.value is ViewState.Success || _liveState.value is ViewState.Loading) return@launch
			setState(ViewState.Loading())
			try {
				// The lambda maps a missing node to null, so Success(null) means the animal does
				// not exist rather than an error; any exception raised while reading ends in the
				// catch as a Failure.
				val animal = getAnimalProfileRef(activity.database, animalId).awaitSingleValue { dataSnapshot ->
					if (dataSnapshot.exists()) AnimalProfileExtended.from(dataSnapshot, animalId)
					else null
				}
				setState(ViewState.Success(animal))
			} catch (e: Exception) {
				setState(ViewState.Failure<AnimalProfileExtended?>(e))
			}
		}
	}

	/**
	 * The arguments map one to one onto database fields. Nothing here is awaited and no state is
	 * set, so callers get no completion or error signal for the storage or database work.
	 */
	fun saveAnimal(
		userId: String,
		userFirstName: String,
		userLastName: String,
		isOwner: Boolean,
		animalId: String,
		firebaseDatabase: FirebaseDatabase,
		firebaseStorage: FirebaseStorage,
		animalName: String,
		mainPhoto: PhotoSource,
		storagePhoto: StoragePhoto?,
		albums: List<PhotoSource>,
		birthDate: Long,
		species: Species,
		speciesOther: String?,
		gender: String?,
		studbook: String?,
		size: Int?,
		weight: Double?,
		fatherOrigins: List<String>?,
		motherOrigins: List<String>?,
		food: List<String>?,
		checklist: List<String>?,
		equipmentSize: String?,
		colors: String?,
		ueln: String?,
		microchip: String?,
		feiId: String?,
		misc: String?,
		studbookURL: String?,
		youtubeURL: String?,
		breed: String?
	) {
		// Upload a local main photo and keep its file name, or take the name of the stored one
		val photoFileName = when (mainPhoto){
			is FilePhoto -> {
				getAnimalPhotoRef(firebaseStorage, animalId, mainPhoto.file.name).putFile(Uri.fromFile(mainPhoto.file))
				mainPhoto.file.name
			}
			is StoragePhoto -> mainPhoto.storageReference.name
		}

		// Sent with updateChildren, which only touches the keys present: a key mapped to null
		// removes that child, while keys never put in the map keep their stored value.
		val animalPayload = HashMap<String, Any?>()
		animalPayload["name"] = animalName
		animalPayload["birthDate"] = birthDate
		animalPayload["species"] = species.code
		// Only the other-species case keeps the free text, defaulting to an empty string: with
		// species AUTRE and speciesOther null the field is stored as "", and for any other species
		// it is null and so removed.
		animalPayload["speciesOther"] = if (species == Species.AUTRE) speciesOther ?: "" else null
		animalPayload["gender"] = gender
		animalPayload["studbook"] = studbook
		animalPayload["size"] = size
		animalPayload["weight"] = weight
		animalPayload["fatherOrigins"] = fatherOrigins
		animalPayload["motherOrigins"] = motherOrigins
		animalPayload["food"] = food
		animalPayload["checklist"] = checklist
		animalPayload["equipmentSize"] = equipmentSize
		animalPayload["colors"] = colors
		animalPayload["ueln"] = ueln
		animalPayload["microchip"] = microchip
		animalPayload["feiId"] = feiId
		animalPayload["misc"] = misc
		animalPayload["breed"] = breed
		animalPayload["studbookURL"] = studbookURL
		animalPayload["youtubeURL"] = youtubeURL
		animalPayload["mainPhoto"] = photoFileName
		// Album entries flagged for deletion are left out of the stored names, matching the
		// storage deletions below; kept entries stay in list order.
		animalPayload["photoNames"] = albums.filter { !it.needToBeDeleted }.map { it.getPhotoName() }
		// An owner sets the regular status and the user's access to this animal
		if (isOwner) {
			animalPayload["status"] = AnimalStatus.REGULAR.code
			// When isOwner is false these keys are absent, so any status and access already stored
			// stay as they are.
			animalPayload["access"] = Helpers.ownerPayload(userId, userFirstName, userLastName)
		}

		// Summary under the user's own node, holding only name, photo, species and, for owners,
		// status, nested under profile, plus ownerId for owners.
		val userAnimalPayload = HashMap<String, Any?>()
		val userAnimalProfilePayload = HashMap<String, Any?>()
		userAnimalProfilePayload["name"] = animalName
		userAnimalProfilePayload["mainPhoto"] = photoFileName
		userAnimalProfilePayload["species"] = species.code
		userAnimalProfilePayload["speciesOther"] = if (species == Species.AUTRE) speciesOther ?: "" else null
		if (isOwner) userAnimalProfilePayload["status"] = AnimalStatus.REGULAR.code
		userAnimalPayload["profile"] = userAnimalProfilePayload
		if (isOwner) userAnimalPayload["ownerId"] = userId

		// Delete old photo in storage
		storagePhoto?.storageReference?.delete()

		// Upload new main photo to Firebase Storage
		if (mainPhoto is FilePhoto) getAnimalPhotoRef(firebaseStorage, animalId, mainPhoto.file.name).putFile(Uri.fromFile(mainPhoto.file))

		// Upload new and delete flagged for deletion photos in Firebase storage
		albums.filterIsInstance<StoragePhoto>().filter { it.needToBeDeleted }.forEach { it.storageReference.delete() }
		// Only local files not flagged for deletion are uploaded, each stored under its own file
		// name.
		albums.filterIsInstance<FilePhoto>().filter { !it.needToBeDeleted }.forEach {
			getAnimalPhotoRef(firebaseStorage, animalId, it.file.name).putFile(Uri.fromFile(it.file))
		}

		// Save animal data in Firebase Realtime database
		getAnimalProfileRef(firebaseDatabase, animalId).updateChildren(animalPayload)
		// Both updates are issued independently, and neither is awaited.
		getUserAnimalRef(firebaseDatabase, userId, animalId).updateChildren(userAnimalPayload)
	}
}
