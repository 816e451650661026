package com.mirivia.ekismid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Training.Periodicity
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.util.toCalendar
import com.mirivia.ekismid.util.toEndDay
import java.util.Calendar
import java.util.Date

/**
 * The cares and trainings the user may read, as dated occurrences sorted by date: a care at its
 * date and at its recall date, a training at each repetition of its periodicity until its end
 * date (without an end date, until one year from now).
 */
class WorksViewModel : ViewModel() {
    private val resultsState = MutableLiveData<List<Pair<Date, Work>>>()

    val results: LiveData<List<Pair<Date, Work>>>
        get() = resultsState

    /**
     * With an animalKey every work belongs to that animal, otherwise to the animal it names.
     */
    fun update(userKey: String, animalKey: String?, userAccessViewState: ViewState<out Map<String, UserAnimalsAccess>>?,
               caresViewState: ViewState<out List<Care>?>?, trainingsViewState: ViewState<out List<Training>?>?) {
        val access = userAccessViewState?.getOrNull() ?: emptyMap()
        fun mayRead(work: Work, level: AccessLevel) =
            (animalKey ?: work.animalProfile?.id)?.let { access[it]?.hasAccess(userKey, level) } == true

        val result = mutableListOf<Pair<Date, Work>>()
        caresViewState?.getOrNull().orEmpty().filter { mayRead(it, AccessLevel.CARES_READ) }.forEach { care ->
            result.add(care.date to care)
            care.recallDate?.let { result.add(it to care) }
        }
        trainingsViewState?.getOrNull().orEmpty().filter { mayRead(it, AccessLevel.TRAINING_READ) }.forEach { training ->
            result.addAll(occurrences(training).map { it to training })
        }
        resultsState.value = result.sortedBy { it.first }
    }

    private fun occurrences(training: Training): List<Date> {
        val field = when (Periodicity.values().firstOrNull { it.code == training.periodicity }) {
            Periodicity.DAY -> Calendar.DATE
            Periodicity.WEEK -> Calendar.WEEK_OF_YEAR
            Periodicity.MONTH -> Calendar.MONTH
            else -> return listOf(training.date)
        }
        val end = (training.periodicityEndDate ?: Date().toCalendar().apply { add(Calendar.YEAR, 1) }.time)
            .toCalendar().toEndDay().time
        val dates = mutableListOf<Date>()
        var step = 0
        while (true) {
            // Each step counts from the first date, so a month repetition on the 31st keeps its day.
            val date = training.date.toCalendar().apply { add(field, step++) }.time
            if (date.after(end)) break
            dates.add(date)
        }
        return dates.ifEmpty { listOf(training.date) }
    }
}
