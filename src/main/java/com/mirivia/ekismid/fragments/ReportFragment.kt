/*
 * Builds a cost and duration report from the works held by WorksViewModel. onCreate binds the
 * activity and view model and rebuilds the report on every results emission. onViewCreated
 * installs a ReportAdapter and builds once. buildReportItems groups past works by year and then by
 * month, and sums training price, training duration and care price per group. It flattens the
 * result into one newest-first list, with a CareRecord per year followed by that year's
 * TrainingRecord months.
 */
package com.mirivia.ekismid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.WorksViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.adapters.ReportAdapter
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.work.entry.training.CareRecord
import com.mirivia.ekismid.work.entry.training.TrainingBase
import com.mirivia.ekismid.work.entry.training.TrainingRecord
import com.mirivia.ekismid.util.toCalendar
import com.mirivia.ekismid.util.toEndDay
import widget.recycler.divider.ItemDividerDecoration
import java.text.SimpleDateFormat
import java.util.Date

class ReportFragment : Fragment() {

  /**
   * Set in onCreate; used as the adapter's context.
   */
  private lateinit var activity: AnimalActivity
  /**
   * Shared with the activity, so it holds the same works as the activity's other users of
   * WorksViewModel.
   */
  private lateinit var worksViewModel: WorksViewModel

  /**
   * Groups past works by year, each year summary followed by its months, newest first.
   */
  private fun buildReportItems(works: List<Pair<Date, Work>>): List<TrainingBase> {
    // The group keys are formatted strings that are parsed back into Dates. A yyyy key parses to
    // the start of that year, and a yyyy-MMMM key to the start of that month, using the default
    // locale and time zone.
    val summaryFormat = SimpleDateFormat("yyyy")
    val reportSubGroup = SimpleDateFormat("yyyy-MMMM")

    val today = Date()
    val now = toCalendar(today)
    toEndDay(now)
    val nowDate = now.time

    // Works dated at or after nowDate, as set by toEndDay, are left out of every total, and a care
    // counts once, at its own date, not again at its recall date.
    val filteredWorks = works.filter { (date, work) -> date < nowDate && (work !is Care || date == work.date) }

    // groupBy keeps the order in which keys are first seen; the final order comes from the
    // comparators.
    val perYearData = filteredWorks
      .groupBy { (date) ->
        summaryFormat.format(date)
      }
      .map { (summaryKey, months) ->
        val workItems = months.map { (_, work) -> work }
        val trainings = workItems.filterIsInstance<Training>()
        val cares = workItems.filterIsInstance<Care>()

        // Parsing the year key is what gives the year row its date, which SummaryDateComparator
        // sorts on.
        val parsedDate = summaryFormat.parse(summaryKey)
        // A null price counts as 0.0 and a null duration as 0. For example, trainings priced 20.0
        // and null give a cost of 20.0.
        val cost = trainings.sumOf { it.price ?: 0.0 }
        val duration = trainings.sumOf { it.duration ?: 0 }
        val costCares = cares.sumOf { it.price ?: 0.0 }
        // Arguments are the year date, training cost, training duration and care cost.
        val group = CareRecord(parsedDate, cost, duration, costCares)

        // Months are grouped only within this year's already filtered works, so the month totals
        // add up to the year totals.
        val perMonthData = months
          .groupBy { (date) -> reportSubGroup.format(date) }
          .map { (detailKey, details) ->
            val innerWorkItems = details.map { (_, work) -> work }
            val innerTraining = innerWorkItems.filterIsInstance<Training>()
            val innerCares = innerWorkItems.filterIsInstance<Care>()

            val parsedInnerDate = reportSubGroup.parse(detailKey)
            val innerCost = innerTraining.sumOf { it.price ?: 0.0 }
            val innerDuration = innerTraining.sumOf { it.duration ?: 0 }
            val innerCostCares = innerCares.sumOf { it.price ?: 0.0 }
            TrainingRecord(parsedInnerDate, innerCost, innerDuration, innerCostCares)
          }
          .sortedWith(ReportDateComparator())

        Pair(group, perMonthData)
      }

    return perYearData
      .sortedWith(SummaryDateComparator())
      .flatMap {
        val result = mutableListOf<TrainingBase>()
        result.add(it.first)
        result.addAll(it.second)
        result
      }
  }

  /**
   * Rebuilds the report rows from the current works.
   */
  private fun updateReport() {
    // A null results value is treated as empty, which gives an empty report and shows the
    // empty-state text.
    val report = buildReportItems(worksViewModel.results.value ?: emptyList())

    val emptyReport: TextView = requireView().findViewById(R.id.textViewEmptyReport)
    emptyReport.visibility =
      if (report.isNotEmpty()) View.GONE else View.VISIBLE
    val reportList: RecyclerView = requireView().findViewById(R.id.recyclerView)
    // The cast depends on onViewCreated having installed a ReportAdapter.
    val adapter = reportList.adapter as ReportAdapter
    adapter.setReportInfos(report)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val rvList: RecyclerView = view.findViewById(R.id.recyclerView)
    // Nested scrolling is turned off for the list.
    ViewCompat.setNestedScrollingEnabled(rvList, false)
    val adapter = ReportAdapter(activity, listOf())
    rvList.adapter = adapter
    rvList.addItemDecoration(ItemDividerDecoration(adapter))

    // Builds from the value already held, without waiting for the next emission.
    updateReport()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    super.onCreateView(inflater, container, savedInstanceState)
    return inflater.inflate(R.layout.fragment_report, container, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    activity = getActivity() as AnimalActivity
    worksViewModel = ViewModelProvider(activity).get(WorksViewModel::class.java)
    // The fragment itself is the lifecycle owner, so the observer survives view re-creation until
    // the fragment is destroyed.
    worksViewModel.results.observe(this) {
      updateReport()
    }
  }

  class SummaryDateComparator() : Comparator<Pair<CareRecord, List<TrainingRecord>>> {
    override fun compare(
      o1: Pair<CareRecord, List<TrainingRecord>>,
      o2: Pair<CareRecord, List<TrainingRecord>>
    ): Int {
      // The arguments are swapped, giving descending order, so the newest year comes first.
      return compareValues(o2.first.date, o1.first.date)
    }
  }

  class ReportDateComparator() : Comparator<TrainingRecord> {
    override fun compare(o1: TrainingRecord, o2: TrainingRecord): Int {
      // The arguments are swapped, so the newest month comes first within a year.
      return compareValues(o2.date, o1.date)
    }
  }
}
