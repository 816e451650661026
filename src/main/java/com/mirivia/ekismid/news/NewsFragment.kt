/*
 * Builds a news list from the activity-scoped WorksViewModel, rebuilding it whenever the results
 * change and once after the view is created. Each rebuild keeps all entries dated today, plus
 * trainings and cares dated from today on, capped at 15 of each, grouped by day. It hands
 * everything to the NewsAdapter. onCreate must run first, since it sets the activity and view
 * model that later steps read. Under AnimalActivity it also swaps the list for a no-access panel
 * based on read rights, and drives sharing and the app bar on resume and teardown.
 */
package com.mirivia.ekismid.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.WorksViewModel
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.NewsAdapter
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.util.toCalendar
import com.mirivia.ekismid.util.toEndDay
import com.mirivia.ekismid.util.toStartDay
import widget.recycler.divider.ItemDividerDecoration
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shows today's works together with the upcoming trainings and cares, grouped by date.
 */
class NewsFragment : Fragment() {
    private lateinit var worksViewModel: WorksViewModel
    private lateinit var activity: BaseActivity

    private fun refreshNews() {
        // A null result is treated as an empty list, so the adapter still gets empty data rather
        // than being skipped.
        val results = worksViewModel.results.value ?: listOf()

        // Today's bounds come from the toStartDay and toEndDay extensions applied to the same day,
        // and both ends are compared inclusively.
        val nowStartDate = Date().toCalendar().apply { toStartDay() }.time
        val nowEndDate = nowStartDate.toCalendar().apply { toEndDay() }.time
        // This keeps entries of any kind within today. The training and care lists below keep
        // every date, so the flags passed to setData also count past entries.
        val sortedNewsItems = results.filter { it.first >= nowStartDate && it.first <= nowEndDate }
        // filterIsInstance only checks for Pair at runtime. The filter on second is what
        // guarantees the element type.
        val sortedTrainingItems = results.filter { it.second is Training }.filterIsInstance<Pair<Date, Training>>()
        val sortedCareItems = results.filter { it.second is Care }.filterIsInstance<Pair<Date, Care>>()
        val df = SimpleDateFormat("yyyy-MMMM-dd")
        // Entries are sorted ascending and cut to 15 before grouping. For example, 20 upcoming
        // trainings over 3 days yield at most 15 entries. groupBy keeps that sorted order, and
        // keys from df put same-day entries in one group.
        val sortedTrainingsGroupedByDate = sortedTrainingItems.filter { it.first >= nowStartDate }.sortedBy { it.first }.take(15).groupBy { df.format(it.first) }
        val sortedCaresGroupedByDate = sortedCareItems.filter { it.first >= nowStartDate }.sortedBy { it.first }.take(15).groupBy { df.format(it.first) }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // This cast relies on onViewCreated having installed a NewsAdapter.
        val adapter = recyclerView.adapter as NewsAdapter
        adapter.setData(sortedTrainingItems.isNotEmpty(), sortedCareItems.isNotEmpty(), sortedNewsItems, sortedTrainingsGroupedByDate, sortedCaresGroupedByDate)
        // Scrolling and access-based visibility apply only under AnimalActivity. Elsewhere the
        // views keep their layout defaults.
        if (activity is AnimalActivity) {
            recyclerView.scrollToPosition(0)
            // Either read right is enough to show the list. With neither, the no-access panel is
            // shown instead.
            if (activity.matchesFilter((activity as AnimalActivity).animalKey, UserAnimalsAccess.Companion.AccessLevel.TRAINING_READ)
                || activity.matchesFilter((activity as AnimalActivity).animalKey, UserAnimalsAccess.Companion.AccessLevel.CARES_READ)) {
                recyclerView.visibility = View.VISIBLE
                requireView().findViewById<ScrollView>(R.id.scrollViewWhenNoAccessTrainingAndCare).visibility = View.GONE
            }
            else {
                recyclerView.visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.scrollViewWhenNoAccessTrainingAndCare).visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity is AnimalActivity)
            // Sharing is enabled on each resume only for the owner, and onDestroyView turns it off
            // again.
            activity.setAnimalSharingEnabled((activity as AnimalActivity).isUserOwnerOfAnimal())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created here before refreshNews runs at the end of this method, since
        // refreshNews reads it from the RecyclerView.
        val adapter = NewsAdapter(activity, activity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(ItemDividerDecoration(adapter))
        if (activity is AnimalActivity) {
            ViewCompat.setNestedScrollingEnabled(recyclerView, true)
            ViewCompat.setNestedScrollingEnabled(requireView().findViewById<ScrollView>(R.id.scrollViewWhenNoAccessTrainingAndCare), true);
        }
        else
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        refreshNews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a BaseActivity or this cast throws; this runs before onViewCreated,
        // which needs it.
        activity = getActivity() as BaseActivity
        worksViewModel = ViewModelProvider(activity).get(WorksViewModel::class.java)
        worksViewModel.results.observe(this) {
            refreshNews()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onDestroyView() {
        // Sharing is disabled before the view is torn down, and the app bar is collapsed after.
        if (activity is AnimalActivity)
            activity.setAnimalSharingEnabled(false)
        super.onDestroyView()
        if (activity is AnimalActivity)
            (activity as AnimalActivity).collapseAppBar()
    }
}
