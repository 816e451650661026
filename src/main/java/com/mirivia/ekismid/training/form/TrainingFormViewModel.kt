/*
 * Loads one training of an animal into an observable state and writes a training record to the
 * database. fetchTraining moves the state from Loading to either Success or Failure inside a
 * coroutine. saveTraining builds two maps from the same inputs: a full record under the animal and
 * a summary under the user, which also carries the animal's name. Both maps are written without
 * waiting for either write.
 */
package com.mirivia.ekismid.training.form

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.util.awaitSingleValue
import com.mirivia.ekismid.util.getAnimalTrainingRef
import com.mirivia.ekismid.util.getUserTrainingRef
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date

class TrainingFormViewModel: ViewModel() {
    private val viewModelJob = Job()
    /**
     * Running on Dispatchers.Main lets setState assign LiveData.value directly, which is allowed
     * only on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + viewModelJob)

    val trainingState: MutableLiveData<ViewState<Training?>> = MutableLiveData()

    private fun setState(state: ViewState<Training?>) {
        trainingState.value = state
    }

    override fun onCleared() {
        // Cancelling the job stops any fetch in progress, so no state is set after the ViewModel
        // is cleared.
        viewModelJob.cancel()
        super.onCleared()
    }

    fun fetchTraining(activity: BaseActivity, animalId: String, trainingId: String) {
        scope.launch {
            val state = trainingState.value
            // Skip when a fetch is running or the training is already loaded
            if (state is ViewState.Loading || state is ViewState.Success) {
                return@launch
            }
            // Reached only from null or Failure, so a failed fetch can be retried by calling
            // again.
            setState(ViewState.Loading())
            try {
                val trainingRef = getAnimalTrainingRef(activity.database, animalId, trainingId)
                // The mapper yields null for a missing node, giving Success(null); that state also
                // blocks any later fetch.
                val training = trainingRef.awaitSingleValue(TrainingSnapshotMapper)
                setState(ViewState.Success(training))
            } catch (ex: Exception) {
                setState(ViewState.Failure(ex))
            }
        }
    }

    fun saveTraining(userId: String, isNew: Boolean, animalId: String, animalName: String, trainingId: String,
                     firebaseDatabase: FirebaseDatabase, date: Date, type: Training.TrainingType, periodicity: Training.Periodicity,
                     typeOther: String?, price: Double?, periodicityEndDate: Date?, worker: UserProfile?,
                     misc: String?, competition: String?, duration: Int?) {
        val trainingRef = getAnimalTrainingRef(firebaseDatabase, animalId, trainingId)
        val userTrainingRef = getUserTrainingRef(firebaseDatabase, userId, trainingId)
        // Timestamps are stored in seconds
        val trainingHashMap: HashMap<String, Any?> = HashMap()
        trainingHashMap["worker"] = worker?.toHashMap()
        trainingHashMap["type"] = type.code
        // The free-text type is kept only for AUTRE and is null for every other type.
        trainingHashMap["typeOther"] = if (type == Training.TrainingType.AUTRE) typeOther  else null
        // Integer division drops milliseconds: 1700000000123 ms becomes 1700000000.
        trainingHashMap["startTimestamp"] = date.time / 1000
        trainingHashMap["price"] = price
        trainingHashMap["misc"] = misc
        trainingHashMap["competition"] = competition
        trainingHashMap["duration"] = duration
        trainingHashMap["periodicity"] = periodicity.code
        // An end time is stored only for a repeating periodicity that has an end date; otherwise
        // it is null.
        trainingHashMap["periodicityEndTimestamp"] = if (periodicity != Training.Periodicity.NONE && periodicityEndDate != null) periodicityEndDate.time / 1000 else null
        val userTrainingHashMap: HashMap<String, Any?> = HashMap()
        // Nests the name as animal/{animalId}/profile/name, so the user's copy can show the animal
        // without reading its profile.
        userTrainingHashMap["animal"] = hashMapOf(
                animalId to hashMapOf("profile" to hashMapOf("name" to animalName))
        )
        userTrainingHashMap["startTimestamp"] = date.time / 1000
        userTrainingHashMap["duration"] = duration
        userTrainingHashMap["type"] = type.code
        userTrainingHashMap["typeOther"] = if (type == Training.TrainingType.AUTRE) typeOther  else null
        userTrainingHashMap["periodicity"] = periodicity.code
        userTrainingHashMap["periodicityEndTimestamp"] = if (periodicity != Training.Periodicity.NONE && periodicityEndDate != null) periodicityEndDate.time / 1000 else null
        // setValue replaces each whole node, and null entries are not stored; the two writes are
        // independent, and their results are not checked here.
        trainingRef.setValue(trainingHashMap)
        userTrainingRef.setValue(userTrainingHashMap)
    }
}
