/*
 * Shows the works held by the activity-scoped WorksViewModel as a calendar list of (date, work)
 * pairs, either all of them or only trainings or only cares. Each change to the view model's
 * results, each tab click and each view creation runs filterAndShowWorks. That method filters the
 * pairs by work type, then by a selected day or by which side of today they fall on. It then
 * groups them by year, month and day, sorts each level, and flattens them into headers and works
 * for WorkCalendarAdapter. The displayWorkType field must be set in onCreate before any of this
 * runs.
 */
package com.mirivia.ekismid.access

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.Granularity
import com.mirivia.ekismid.R
import com.mirivia.ekismid.WorksViewModel
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.WorkCalendarAdapter
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.util.isSameDay
import com.mirivia.ekismid.util.toCalendar
import com.mirivia.ekismid.util.toStartDay
import kotlinx.android.synthetic.main.fragment_calendar.*
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date

class CalendarFragment : Fragment() {

    companion object {

        fun getFragmentTag(): String {
            return TAG
        }

        /**
         * A null date means the upcoming and past tabs drive the filtering; a non-null date limits
         * the list to that single day.
         */
        fun newInstance(
            workType: DisplayWorkType,
            date: Date?
        ): CalendarFragment {
            val instance = CalendarFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_DISPLAY_WORK_TYPE, workType)
            bundle.putSerializable(KEY_DATE, date)
            instance.arguments = bundle

            return instance
        }

        private const val TAG = "CalendarFragment"

        private const val KEY_DISPLAY_WORK_TYPE = "display_work_type"
        private const val KEY_DATE = "date_day"
    }

    enum class DisplayWorkType {
        FULL, TRAINING, CARE
    }

    /**
     * Shadows Fragment.getActivity and is set in onCreate by a cast, so the host must be a
     * BaseActivity or that cast throws.
     */
    private lateinit var activity: BaseActivity
    private lateinit var worksViewModel: WorksViewModel
    /**
     * Chooses which side of today is listed; filterAndShowWorks may flip it on its own when the
     * chosen side is empty.
     */
    private var showUpcoming: Boolean = true
    private var selectedDate: Date? = null
    private lateinit var displayWorkType: DisplayWorkType

    /**
     * These lazy drawables read activity, so they must only be touched after onCreate has assigned
     * it.
     */
    private val firstSelectedBackground: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.shape_tab_first_selected_negative)!!
    }
    private val firstUnselectedBackground: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.shape_tab_first_unselected_negative)!!
    }
    private val lastSelectedBackground: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.shape_tab_last_selected_negative)!!
    }
    private val lastUnselectedBackground: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.shape_tab_last_unselected_negative)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        // Saved state wins over the arguments, so a type and date restored after recreation
        // replace the ones first passed in. One of the two bundles must carry the type, because
        // the lateinit read below fails otherwise.
        val state = savedInstanceState ?: arguments
        state
            ?.let {
                displayWorkType = it.getSerializable(KEY_DISPLAY_WORK_TYPE) as DisplayWorkType
                selectedDate = it.getSerializable(KEY_DATE) as? Date
            }

        Timber.tag("displayWorkType").d(displayWorkType.toString())

        // Scoping to the activity shares one WorksViewModel with everything else that uses the
        // same activity as owner.
        worksViewModel =
            ViewModelProvider(activity).get(
                WorksViewModel::class.java
            )

        // The observer is tied to the fragment lifecycle, so values arrive only once it is
        // started, which is after onViewCreated has made the views that filterAndShowWorks
        // touches.
        worksViewModel.results
            .observe(this) {
                filterAndShowWorks()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both values are written back under the argument keys so that onCreate reads them the
        // same way on recreation.
        outState.putSerializable(KEY_DISPLAY_WORK_TYPE, displayWorkType)
        outState.putSerializable(KEY_DATE, selectedDate)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        when (displayWorkType) {
            DisplayWorkType.FULL -> activity.setToolbarTitle(getString(R.string.calendar_title))
            DisplayWorkType.TRAINING -> activity.setToolbarTitle(getString(R.string.calendar_trainings))
            DisplayWorkType.CARE -> activity.setToolbarTitle(getString(R.string.calendar_cares))
        }

        // The title row with the animal's name appears only when the host is an AnimalActivity.
        if (activity is AnimalActivity) {
            textViewTitle.text =
                (activity as AnimalActivity).animalName
            linearlayoutTitleContainer.visibility =
                View.VISIBLE
        } else {
            linearlayoutTitleContainer.visibility =
                View.GONE
        }

        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        // The adapter starts empty. filterAndShowWorks later fills it through setItems, which is
        // why it casts recyclerView.adapter back to WorkCalendarAdapter.
        val adapter = WorkCalendarAdapter(activity, null)

        recyclerView
            .adapter = adapter

        recyclerView.addItemDecoration(widget.recycler.divider.ItemDividerDecoration(adapter))

        // Clicking the tab that is already active returns early, so the list is not rebuilt and
        // does not jump to the top.
        tabUpcoming.setOnClickListener {
            if (showUpcoming)
                return@setOnClickListener

            showUpcoming = !showUpcoming
            filterAndShowWorks()
            recyclerView.scrollToPosition(0)
        }
        tabPast.setOnClickListener {
            if (!showUpcoming)
                return@setOnClickListener

            showUpcoming = !showUpcoming
            filterAndShowWorks()
            recyclerView.scrollToPosition(0)
        }

        filterAndShowWorks()
    }

    /**
     * The tab bar is shown only when no date is selected and the current side kept some but not
     * all works. For example, with five works of which three are upcoming, the bar shows; if all
     * five are upcoming, it hides, since the other side would be empty.
     */
    private fun updateTabStyles(isFilteringByDate: Boolean) {
        if (isFilteringByDate || selectedDate != null) {
            linearLayoutCustomTabCalendar.visibility = View.GONE
        } else {
            // The active tab gets the selected shape and rose text, and the other tab gets the
            // unselected shape and white text.
            if (showUpcoming) {
                tabUpcoming.background = firstSelectedBackground
                tabUpcoming.setTextColor(activity.roseColor)
                tabPast.background = lastUnselectedBackground
                tabPast.setTextColor(Color.WHITE)
            } else {
                tabUpcoming.background = firstUnselectedBackground
                tabUpcoming.setTextColor(Color.WHITE)
                tabPast.background = lastSelectedBackground
                tabPast.setTextColor(activity.roseColor)
            }

            linearLayoutCustomTabCalendar.visibility = View.VISIBLE
        }
    }

    private fun filterAndShowWorks() {
        // Each result is a pair whose first value is the date and whose second value is the work;
        // the type filter checks the class of the second value.
        val typedWorks = worksViewModel.results
            .value
            .orEmpty()
            .let { works ->
                when (displayWorkType) {
                    DisplayWorkType.FULL -> works
                    DisplayWorkType.TRAINING -> works.filter { it.second is Training }
                    DisplayWorkType.CARE -> works.filter { it.second is Care }
                }
            }
        // Today is the split point: works at or after it count as upcoming and earlier ones count
        // as past.
        val today = Date().toCalendar()
            .apply { toStartDay() }
            .time
        var isFilteringByDate = true
        val allWorks = typedWorks
            .filter {
                // With a selected date, only works on that same day pass, and the upcoming or past
                // side is ignored.
                selectedDate
                    ?.let { date -> date.isSameDay(it.first) }
                    ?: if (showUpcoming)
                        it.first >= today
                    else
                        it.first < today
            }
            .let { filtered ->
                if (typedWorks.isNotEmpty()) {
                    // When works exist but none fall on the current side, the flag is flipped and
                    // the filter is run again. The flipped flag also sets the sort direction and
                    // tab styling below, and because isFilteringByDate stays true the tab bar is
                    // hidden. With a selected date, the second filter yields the same empty
                    // result.
                    if (filtered.isEmpty()) {
                        // Nothing on the current side, so switch between upcoming and past
                        showUpcoming = !showUpcoming
                        typedWorks.filter {
                            selectedDate
                                ?.let { date -> date.isSameDay(it.first) }
                                ?: if (showUpcoming)
                                    it.first >= today
                                else
                                    it.first < today
                        }
                    } else {
                        // This is the only place the tab bar is allowed to show: the current side
                        // is non-empty and some works were left out.
                        if (filtered.size != typedWorks.size)
                            isFilteringByDate = false
                        filtered
                    }
                } else filtered
            }
            .let { works ->
                val yearFormatter = SimpleDateFormat("yyyy")
                val monthFormatter = SimpleDateFormat("yyyy-MMMM")
                val daysFormatter = SimpleDateFormat("yyyy-MMMM-dd")
                works
                    .groupBy {
                        yearFormatter.format(it.first)
                    }
                    .map {
                        // Each level is a pair of (header date to Granularity) and the list of its
                        // children, which is the shape the comparators below cast to.
                        Pair(
                            yearFormatter.parse(it.key) to Granularity.YEAR,
                            it
                                .value
                                .groupBy { entry -> monthFormatter.format(entry.first) }
                                .map { entry ->
                                    Pair(
                                        monthFormatter.parse(entry.key) to Granularity.MONTH,
                                        entry
                                            .value
                                            .groupBy { work -> daysFormatter.format(work.first) }
                                            .map { dayEntry ->
                                                Pair(
                                                    daysFormatter.parse(dayEntry.key) to Granularity.DAY,
                                                    dayEntry
                                                        .value
                                                        .sortedWith(DateComparator())
                                                )
                                            }
                                            .let { dateMap ->
                                                if (showUpcoming)
                                                    // Upcoming lists run oldest first and past lists run
                                                    // newest first at the day, month and year levels.
                                                    // Works within one day are always in ascending order
                                                    // by DateComparator.
                                                    dateMap.sortedWith(NestedDateComparator())
                                                else
                                                    dateMap.sortedWith(ReversedNestedDateComparator())
                                            }
                                    )
                                }
                                .let { dateMap ->
                                    if (showUpcoming) dateMap.sortedWith(MonthComparator())
                                    else dateMap.sortedWith(ReversedMonthComparator())
                                }
                        )
                    }
                    .let { dateMap ->
                        if (showUpcoming) dateMap.sortedWith(YearComparator())
                        else dateMap.sortedWith(ReversedYearComparator())
                    }
                    .let {
                        // Year, month and day headers followed by the works of that day
                        val flattenRes = ArrayList<Any>()
                        // The flattened order is the year header, then each month header, then
                        // each day header followed by that day's works.
                        it.forEach { (year, months) ->
                            flattenRes.add(year)
                            months.forEach { (month, days) ->
                                flattenRes.add(month)
                                days
                                    .forEach { (day, works) ->
                                        flattenRes.add(day)
                                        flattenRes.addAll(works)
                                    }
                            }
                        }

                        flattenRes
                    }
            }

        // The adapter receives a mixed list of header pairs and work pairs.
        updateTabStyles(isFilteringByDate)
        (recyclerView.adapter as WorkCalendarAdapter).setItems(allWorks)
    }

    /**
     * Orders pairs by their first value taken as a Date; compareValues puts nulls first.
     */
    class DateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Pair<*, *>).first as Date?, (o2 as Pair<*, *>).first as Date?)
        }
    }

    /**
     * Orders grouped entries by the header date found in the first value of the first value.
     * YearComparator and MonthComparator below compare the same way.
     */
    class NestedDateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }

    class YearComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }

    class MonthComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }

    /**
     * Swaps the arguments of the nested comparison to give descending order; the reversed year and
     * month comparators do the same.
     */
    class ReversedNestedDateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }

    class ReversedYearComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }

    class ReversedMonthComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (((o2 as Pair<*, *>).first) as Pair<*, *>).first as Date?,
                (((o1 as Pair<*, *>).first) as Pair<*, *>).first as Date?
            )
        }
    }
}
