/*
 * Builds a fixed three-row dashboard: a calendar row for today, a trainings row and a cares row,
 * in the order of viewTypes. Every row inflates the same layout with a nested RecyclerView, and
 * each holder subclass restyles that layout and attaches its own inner adapter. setData stores the
 * flags and data in this adapter's fields and asks all three rows to rebind. Binding reads those
 * fields: the calendar row passes worksToday to a WorkCalendarAdapter, and each work row passes
 * its map to a horizontal DayAdapter. The enabled flags decide whether each row's see-all link is
 * shown. A tap on that link opens the work schedule through FragmentNavigator with the matching
 * display type.
 */
package com.mirivia.ekismid.adapters

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalRepository
import com.mirivia.ekismid.R
import com.mirivia.ekismid.WorkType
import com.mirivia.ekismid.access.CalendarFragment
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.Helpers
import widget.recycler.divider.SectionedRecyclerAdapter
import widget.recycler.divider.ItemDividerDecoration
import java.util.Date

class NewsAdapter(
    private val activity: BaseActivity,
    private val animalRepository: AnimalRepository
) :
    SectionedRecyclerAdapter<NewsAdapter.NewsViewHolder>() {
    
    /**
     * These stay null until setData runs; a bind before then shows the empty calendar state and
     * passes null to setDays.
     */
    private var worksToday: List<Pair<Date, Work>>? = null
    private var trainings: Map<String, List<Pair<Date, Training>>>? = null
    private var cares: Map<String, List<Pair<Date, Care>>>? = null
    private var trainingsEnabled = false
    private var caresEnabled = false

    /**
     * The ids are 0, 1 and 2, which are also the positions they hold in viewTypes, so each row's
     * view type equals its position.
     */
    companion object {
        private const val VIEW_TYPE_CALENDAR = 0
        private const val VIEW_TYPE_TRAINING = 1
        private const val VIEW_TYPE_CARE = 2
    }

    /**
     * Maps position to view type; its size is the fixed item count.
     */
    private val viewTypes = arrayOf(VIEW_TYPE_CALENDAR, VIEW_TYPE_TRAINING, VIEW_TYPE_CARE)

    /**
     * Returns a grey divider only when the section type is training, so with this order only the
     * trainings row gets one; nextType is ignored.
     */
    override fun getSectionEndDivider(type: Int, nextType: Int): Drawable? {
        return if (type == VIEW_TYPE_TRAINING) {
            ContextCompat.getDrawable(activity, R.drawable.simple_grey_divider)
        } else {
            null
        }
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        // Uses the same lookup as getItemViewType, so the holder built for this position has the
        // class each cast expects.
        when (viewTypes[position]) {
            VIEW_TYPE_CALENDAR -> {
                (holder as CalendarViewHolder).bind()
            }
            VIEW_TYPE_TRAINING -> {
                (holder as WorkViewHolder).bind(WorkType.TRAINING)
            }
            VIEW_TYPE_CARE -> {
                (holder as WorkViewHolder).bind(WorkType.CARE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        // Every view type inflates this one layout; the holder constructors then change its look
        // and behaviour.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_news, parent, false) as ViewGroup
        return when (viewType) {
            VIEW_TYPE_CALENDAR -> {
                CalendarViewHolder(v)
            }
            VIEW_TYPE_TRAINING -> {
                WorkViewHolder(v, WorkType.TRAINING)
            }
            VIEW_TYPE_CARE -> {
                WorkViewHolder(v, WorkType.CARE)
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    abstract inner class NewsViewHolder(
        itemView: ViewGroup
    ) : RecyclerView.ViewHolder(itemView) {
        protected val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewContent)
        protected val container = itemView.findViewById<LinearLayout>(R.id.linearLayout_news)
        protected val titleView = itemView.findViewById<TextView>(R.id.textViewTitle)
        protected val emptyView = itemView.findViewById<TextView>(R.id.textView_nothing_today)
        protected val seeAllView = itemView.findViewById<TextView>(R.id.textView_see_everything)

        init {
            // Turns off nested scrolling on the inner list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        }
    }

    inner class CalendarViewHolder(
        itemView: ViewGroup
    ) : NewsViewHolder(itemView) {

        init {
            // worksToday may still be null when the holder is created; bind later gives the
            // adapter the current list.
            val adapter = WorkCalendarAdapter(activity, worksToday)
            recyclerView.adapter = adapter
            // The same inner adapter is wrapped twice, once as a decoration and once as a touch
            // listener, each in its own ItemDividerDecoration instance.
            recyclerView.addItemDecoration(ItemDividerDecoration(adapter))
            recyclerView.addOnItemTouchListener(ItemDividerDecoration(adapter))
        }

        fun bind() {
            // The calendar's see-all link is shown if either feature is enabled. INVISIBLE keeps
            // the link's space in the layout, so the title does not move.
            if (trainingsEnabled || caresEnabled) {
                seeAllView.visibility = View.VISIBLE
            } else {
                seeAllView.visibility = View.INVISIBLE
            }
            seeAllView.setOnClickListener {
                FragmentNavigator.showWorkSchedule(activity, CalendarFragment.DisplayWorkType.FULL, null)
            }
            titleView.text = activity.getString(R.string.calendar_today)
            // Top padding of 4dp and bottom padding of 12dp, converted to pixels for the current
            // screen.
            recyclerView.setPadding(0, Helpers.dpToPx(activity, 4), 0, Helpers.dpToPx(activity, 12))
            // The elvis operator binds before >, so a null list counts as size 0 and shows the
            // empty view.
            if (worksToday?.size ?: 0 > 0) {
                emptyView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }

            (recyclerView.adapter as WorkCalendarAdapter).setItems(worksToday ?: listOf())
        }
    }

    inner class WorkViewHolder(
        itemView: ViewGroup,
        workType: WorkType
    ) : NewsViewHolder(itemView) {

        init {
            // Work rows scroll sideways, unlike the calendar row, which keeps the layout's own
            // layout manager.
            recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Only the top padding is cleared; start, end and bottom keep the values from the
            // layout.
            recyclerView.setPadding(recyclerView.paddingStart,
                0,
                recyclerView.paddingEnd,
                recyclerView.paddingBottom)

            container.setBackgroundColor(Color.WHITE)
            titleView.setTextColor(activity.textGreyColor)

            seeAllView.setTextColor(activity.roseColor)
            seeAllView.background = ContextCompat.getDrawable(activity, R.drawable.border_radius_outline_rose_little)

            // The work type is fixed when the holder is built, so each holder's DayAdapter serves
            // one type only.
            val adapter = DayAdapter(activity, workType, animalRepository)
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(ItemDividerDecoration(adapter))
        }

        /**
         * The listener is set only when the feature is enabled; when disabled, the link is hidden
         * and keeps whatever listener it had before.
         */
        fun bind(workType: WorkType) {
            when (workType) {
                WorkType.TRAINING -> {
                    if (trainingsEnabled) {
                        seeAllView.setOnClickListener {
                            FragmentNavigator.showWorkSchedule(activity, CalendarFragment.DisplayWorkType.TRAINING, null)
                        }
                        seeAllView.visibility = View.VISIBLE
                    } else {
                        seeAllView.visibility = View.INVISIBLE
                    }
                    titleView.text = activity.getString(R.string.calendar_trainings)
                    (recyclerView.adapter as DayAdapter).setDays(trainings)
                }
                WorkType.CARE -> {
                    if (caresEnabled) {
                        seeAllView.setOnClickListener {
                            FragmentNavigator.showWorkSchedule(activity, CalendarFragment.DisplayWorkType.CARE, null)
                        }
                        seeAllView.visibility = View.VISIBLE
                    } else {
                        seeAllView.visibility = View.INVISIBLE
                    }
                    titleView.text = activity.getString(R.string.calendar_cares)
                    (recyclerView.adapter as DayAdapter).setDays(cares)
                }
                else -> {

                }
            }
        }
    }

    /**
     * Every argument is stored before the rows are refreshed, because each holder reads these
     * fields when it binds.
     */
    fun setData(trainingsEnabled: Boolean,
                caresEnabled: Boolean,
                worksToday: List<Pair<Date, Work>>,
                trainings: Map<String, List<Pair<Date, Training>>>,
                cares: Map<String, List<Pair<Date, Care>>>) {
        this.trainingsEnabled = trainingsEnabled
        this.caresEnabled = caresEnabled
        this.worksToday = worksToday
        this.trainings = trainings
        this.cares = cares
        // 3 matches viewTypes.size, so all three rows rebind.
        notifyItemRangeChanged(0, 3)
    }

    override fun getItemCount(): Int {
        return viewTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position]
    }
}
