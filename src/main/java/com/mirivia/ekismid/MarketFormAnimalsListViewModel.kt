/*
 * Loads one animal profile on demand from the Realtime Database and exposes it as a ViewState.
 * fetchAnimals launches a coroutine on the main dispatcher and publishes Loading. It then waits
 * for a single value of the profile reference and publishes Success with the mapped profile,
 * Success with null when no data exists, or Failure with the caught exception. onCleared cancels
 * the scope's job, which stops any pending fetch.
 */
package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.util.awaitSingleValue
import com.mirivia.ekismid.util.getAnimalProfileRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MarketFormAnimalsListViewModel : ViewModel() {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others in the scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)


    private val _animalsResult = MutableLiveData<ViewState<AnimalProfileExtended?>>()
    val animalsResult: LiveData<ViewState<AnimalProfileExtended?>>
        get() = _animalsResult

    fun fetchAnimals(activity: BaseActivity, animalId: String) {
        scope.launch {

            // A running fetch is not repeated
            if (_animalsResult.value is ViewState.Loading
            ) {
                return@launch
            }

            // Failure and Success do not block a new fetch. Only Loading stops it.
            setResult(ViewState.Loading())

            try {
                val query = activity.database.getAnimalProfileRef(
                    animalId
                )

                // Success carries null when the snapshot does not exist, so callers must read null
                // as not found rather than as an error.
                setResult(
                    ViewState.Success(
                        awaitSingleValue(
                            query,
                            { snapshot ->
                                if (snapshot.exists())
                                    AnimalProfileExtended.from(snapshot, animalId)
                                else null
                            }
                        )
                    )
                )

            } catch (ex: Exception) {
                // Any exception from building the reference or awaiting the value becomes Failure,
                // which leaves the way open for a later fetch.
                setResult(ViewState.Failure(ex))
            }

        }
    }

    private fun setResult(value: ViewState<AnimalProfileExtended?>) {
        _animalsResult.value = value
    }

    override fun onCleared() {
        // Cancelling stops a pending fetch so it cannot write after clearing.
        job.cancel()
        super.onCleared()
    }
}
