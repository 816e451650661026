/*
 * Feeds a RecyclerView with a dated calendar list in which each Work entry becomes a work row and
 * each Granularity entry becomes a section header, with separate rose-and-white holder classes for
 * entries on the current day. getItemViewType picks one of four type ids from the payload class
 * and the date. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * dispatches to bindWork or bindHeader by holder class. The divider callbacks from
 * SectionedRecyclerAdapter map the same four ids to lazily loaded drawables, and setItems replaces
 * the whole list and redraws it.
 */
package com.mirivia.ekismid.adapters

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.Granularity
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.isSameDay
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.Helpers
import widget.recycler.divider.SectionedRecyclerAdapter
import java.util.Calendar
import java.util.Date

/**
 * Each row pairs a date with either a Work or a Granularity; any other payload makes
 * getItemViewType throw.
 */
class WorkCalendarAdapter(val activity: BaseActivity, private var items: List<Pair<Date, Any>>?) : SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {
    /**
     * Row view type ids. The divider methods, onCreateViewHolder and isSticky all key on these
     * four values, so a new type must be added to each of them.
     */
    companion object {
        private const val TYPE_WORK = 1
        private const val TYPE_WORK_TODAY = 2
        private const val TYPE_HEADER_TODAY = 3
        private const val TYPE_HEADER = 4
    }

    /**
     * Each drawable is loaded from resources on first access, without synchronization, and that
     * one instance is then returned on every later call.
     */
    val dividerHeaderGrey: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.divider_header_grey_transparent) }
    val dividerHeaderWhite: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.divider_header_white_transparent) }
    val firstLastDecoration: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_8dp) }
    val firstLastDecorationRose: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.first_last_decoration_8dp_rose) }

    private val dividerContentWhite: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.divider_content_white_transparent) }

    val dividerContentGreyMarginStart: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent_margin_start) }
    val dividerContentWhiteMarginStart: Drawable? by lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getDrawable(activity, R.drawable.divider_content_white_transparent_margin_start) }

    /**
     * Between two rows of the same type, work rows get a content divider indented at the start,
     * grey or white for today's rose rows. Headers get a full header divider, and unknown types
     * get none.
     */
    override fun getDivider(viewType: Int): Drawable? {
        return when (viewType) {
            TYPE_WORK -> dividerContentGreyMarginStart
            TYPE_WORK_TODAY -> dividerContentWhiteMarginStart
            TYPE_HEADER_TODAY -> dividerHeaderWhite
            TYPE_HEADER -> dividerHeaderGrey
            else -> null
        }
    }

    /**
     * Only TYPE_HEADER looks at the neighbouring type. TYPE_HEADER_TODAY always gets null here,
     * and work rows get the 8dp decoration, rose for today, whatever the neighbour is.
     */
    override fun getSectionStartDivider(viewType: Int, otherViewType: Int): Drawable? {
        var ret: Drawable? = null
        if (viewType == TYPE_HEADER) {
            // A plain header only gets its divider next to a plain work item
            if (otherViewType == TYPE_WORK) {
                ret = dividerHeaderGrey
            }
        } else {
            if (viewType == TYPE_WORK) {
                ret = firstLastDecoration
            } else if (viewType == TYPE_WORK_TODAY) {
                ret = firstLastDecorationRose
            }
        }
        return ret
    }

    /**
     * Plain header and work types share firstLastDecoration and both today types share the rose
     * version, so the closing edge matches the last row's colour.
     */
    override fun getLastDivider(viewType: Int): Drawable? {
        var ret: Drawable? = null
        if (viewType == TYPE_HEADER) {
            ret = firstLastDecoration
        } else if (viewType == TYPE_WORK) {
            ret = firstLastDecoration
        } else if (viewType == TYPE_HEADER_TODAY) {
            ret = firstLastDecorationRose
        } else if (viewType == TYPE_WORK_TODAY) {
            ret = firstLastDecorationRose
        }
        return ret
    }

    /**
     * position is not consulted; the drawable depends on the view type alone.
     */
    override fun getSectionEndDivider(viewType: Int, position: Int): Drawable? {
        var ret: Drawable? = null
        when (viewType) {
            TYPE_HEADER -> ret = dividerHeaderGrey
            TYPE_HEADER_TODAY -> ret = dividerHeaderWhite
            TYPE_WORK -> ret = firstLastDecoration
            TYPE_WORK_TODAY -> ret = firstLastDecorationRose
        }
        return ret
    }

    /**
     * Both header types stick, so the current section title stays visible while its rows scroll
     * beneath it.
     */
    override fun isSticky(type: Int): Boolean {
        return type == TYPE_HEADER || type == TYPE_HEADER_TODAY
    }

    /**
     * The cast does not check elements: each entry must already be a Pair of a Date and a Work or
     * Granularity, or getItemViewType or binding fails later.
     */
    fun setItems(items: List<Any>) {
        this.items = items as List<Pair<Date, Any>>
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null list, which the constructor allows, shows as empty.
        return items?.size ?: 0
    }

    /**
     * Today is judged against Date() at each call, and the result is not cached. For example, a
     * Work dated yesterday gives TYPE_WORK, and a Granularity dated today gives TYPE_HEADER_TODAY.
     */
    override fun getItemViewType(position: Int): Int {
        val pair = items!![position]
        return when (pair.second) {
            is Work -> if (pair.first.isSameDay(Date())) TYPE_WORK_TODAY else TYPE_WORK
            is Granularity -> if (pair.first.isSameDay(Date())) TYPE_HEADER_TODAY else TYPE_HEADER
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, sectionIndex: Int) {
        // The holder was created for this same entry's view type, so the casts below hold as long
        // as items has not changed without a notify.
        val pair = items!![sectionIndex]

        // Today holders subclass the plain ones, so these checks cover them too.
        if (holder is WorkViewHolder) {
            holder.bindWork(pair.first, pair.second as Work)
        } else if (holder is HeaderViewHolder) {
            holder.bindHeader(pair as Pair<Date, Granularity>)
        } else {
            throw IllegalStateException()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Today variants inflate the same layout as the plain ones; only the holder class differs,
        // and its init recolours the view once.
        return when (viewType) {
            TYPE_WORK -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_work, parent, false)
                WorkViewHolder(itemView)
            }
            TYPE_WORK_TODAY -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_work, parent, false)
                TodayWorkViewHolder(itemView)
            }
            TYPE_HEADER -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_calendar_header, parent, false)
                HeaderViewHolder(itemView)
            }
            TYPE_HEADER_TODAY -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_calendar_header, parent, false)
                TodayHeaderViewHolder(itemView)
            }
            else -> throw IllegalStateException()
        }
    }

    open inner class WorkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindWork(dateOccurence: Date, work: Work) {
            // Every bind replaces the listener, so a recycled view opens the work it now shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    FragmentNavigator.showWork(activity, work)
                }
            })

            // On an AnimalActivity the row names the worker; elsewhere it names the animal, in the
            // same TextView. Each branch sets visibility both ways because recycled views keep the
            // previous row's state.
            if (activity is AnimalActivity) {
                val safeUserName = work.workerProfile?.safeUserName
                if (safeUserName != null) {
                    itemView.findViewById<TextView>(R.id.textViewUserName).text = safeUserName
                    itemView.findViewById<TextView>(R.id.textViewUserName).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.textViewUserName).visibility = View.GONE
                }
            } else {
                val animalName = work.animalProfile?.name
                if (animalName != null) {
                    itemView.findViewById<TextView>(R.id.textViewUserName).text = animalName
                    itemView.findViewById<TextView>(R.id.textViewUserName).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.textViewUserName).visibility = View.GONE
                }
            }

            // A missing type name hides the field with GONE, collapsing its space.
            val name = work.getRealTypeName(activity)
            if (name != null) {
                // The entry whose date equals recallDate exactly, using Date equality to the
                // millisecond, is labelled as the recall.
                if (work is Care && work.recallDate != null && dateOccurence == work.recallDate) {
                    itemView.findViewById<TextView>(R.id.textViewWorkType).text = name + " (" + itemView.context.getString(R.string.care_recall) + ")"
                } else {
                    itemView.findViewById<TextView>(R.id.textViewWorkType).text = name
                }
                itemView.findViewById<TextView>(R.id.textViewWorkType).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.textViewWorkType).visibility = View.GONE
            }

            val timeStart = itemView.findViewById<TextView>(R.id.textViewStartTime)
            // Same recall test as above; the recall entry shows "_" instead of a start time.
            if (work is Care && work.recallDate != null && dateOccurence == work.recallDate) {
                timeStart.text = "_"
            } else {
                timeStart.text = Helpers.timeFormat.format(work.date)
            }

            // Only a Training with a non-zero duration shows an end time, counted in minutes from
            // work.date. For example, 10:00 with duration 90 adds 5,400,000 ms and shows 11:30.
            // The other cases use INVISIBLE, which keeps the field's space.
            if (work is Training) {
                if (work.duration != null && work.duration != 0) {
                    val c = Calendar.getInstance()
                    c.timeInMillis = work.date.time + work.duration!! * 60 * 1000
                    itemView.findViewById<TextView>(R.id.textViewEndTime).text = Helpers.timeFormat.format(Date(c.timeInMillis))
                    itemView.findViewById<TextView>(R.id.textViewEndTime).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.textViewEndTime).visibility = View.INVISIBLE
                }
            } else {
                itemView.findViewById<TextView>(R.id.textViewEndTime).visibility = View.INVISIBLE
            }
            // getWorkIcon tints a mutate()d copy, so the color filter never reaches other drawables
            // loaded from the same resource.
            getWorkIcon(work)?.mutate().let { icon ->
                itemView.findViewById<ImageView>(R.id.imageViewWorkIcon).setImageDrawable(icon)
            }
        }

        /**
         * Non-Care work gets null, and bindWork's let then passes null to setImageDrawable,
         * clearing any icon a recycled view still shows. Care gets its icon tinted with the
         * activity's blueColor.
         */
        open fun getWorkIcon(work: Work): Drawable? {
            return if (work is Care) {
                ContextCompat.getDrawable(activity, R.drawable.work_icon_care)?.mutate()?.apply {
                    applySrcAtopColorFilter(activity.blueColor)
                }
            } else {
                null
            }
        }
    }

    /**
     * Used for work rows dated today. Colours are set once in init because RecyclerView reuses
     * this holder only for TYPE_WORK_TODAY, so bindWork never resets them.
     */
    inner class TodayWorkViewHolder(itemView: View) : WorkViewHolder(itemView) {
        init {
            itemView.setBackgroundColor(activity.roseColor)
            itemView.findViewById<View>(R.id.workLayout).setBackgroundColor(Color.WHITE)
            itemView.findViewById<TextView>(R.id.textViewUserName).setTextColor(Color.WHITE)
            itemView.findViewById<TextView>(R.id.textViewWorkType).setTextColor(Color.WHITE)
            itemView.findViewById<TextView>(R.id.textViewStartTime).setTextColor(Color.WHITE)
            itemView.findViewById<TextView>(R.id.textViewEndTime).setTextColor(Color.WHITE)
        }

        /**
         * Tints white instead of blueColor, matching the white text set in init.
         */
        override fun getWorkIcon(work: Work): Drawable? {
            return if (work is Care) {
                ContextCompat.getDrawable(activity, R.drawable.work_icon_care)?.mutate()?.apply {
                    applySrcAtopColorFilter(Color.WHITE)
                }
            } else {
                null
            }
        }
    }

    open inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * DAY headers show the today string on the current day and the day-month date otherwise;
         * MONTH and YEAR use their own formats. capitalize() uppercases only the first character
         * of the formatted text.
         */
        fun bindHeader(pair: Pair<Date, Granularity>) {
            itemView.findViewById<TextView>(R.id.textViewTitle).text = when (pair.second) {
                Granularity.DAY -> {
                    if (pair.first.isSameDay(Date())) {
                        itemView.context.getString(R.string.calendar_today)
                    } else {
                        Helpers.dayMonthFormat.format(pair.first).capitalize()
                    }
                }
                Granularity.MONTH -> Helpers.monthYearFormat.format(pair.first).capitalize()
                Granularity.YEAR -> Helpers.yearFormat.format(pair.first).capitalize()
            }
        }
    }

    /**
     * Header for today's section, with a rose background and white title set once at creation.
     */
    inner class TodayHeaderViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        init {
            itemView.setBackgroundColor(activity.roseColor)
            itemView.findViewById<TextView>(R.id.textViewTitle).setTextColor(Color.WHITE)
        }
    }
}
