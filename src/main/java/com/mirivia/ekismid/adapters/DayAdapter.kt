/*
 * Shows a list of days that have scheduled work, with an "add" cell first and then one cell per
 * day. setDays turns the map into a list of pairs and redraws everything, and getItemCount and
 * getItemViewType map position 0 to the add cell and position n to days[n - 1]. A day cell shows
 * its date parts and its work count, outlined in roseColor for today and greyLightColor for other
 * days. Tapping a day opens its single work or that day's schedule. The add cell's tap handler
 * depends on whether the host is an AnimalActivity or a UserActivity, and it checks access levels
 * in animalRepository before it opens the work form, a premium dialog or a dialog explaining that
 * adding is not allowed.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalRepository
import com.mirivia.ekismid.R
import com.mirivia.ekismid.WorkType
import com.mirivia.ekismid.access.CalendarFragment.DisplayWorkType
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.isSameDay
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.Helpers
import com.afollestad.materialdialogs.MaterialDialog
import java.text.SimpleDateFormat
import java.util.Date

class DayAdapter(private val activity: BaseActivity, private val workType: WorkType, val animalRepository: AnimalRepository) : widget.recycler.divider.SectionedRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Each entry pairs a day key string, which bindDay parses, with that day's works and their
     * dates. The field stays null until setDays is called.
     */
    private var days: List<Pair<String, List<Pair<Date, Work>>>>? = null

    companion object {
        /**
         * The plus view type value 0 is also the adapter position of the add cell, and
         * getItemViewType relies on that.
         */
        private const val PLUS_VIEW_TYPE = 0
        private const val DAY_VIEW_TYPE = 1
    }

    inner class DayViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private val dayOfMonthText = itemView.findViewById<TextView>(R.id.textView_day_of_month)
        private val dayOfWeekText = itemView.findViewById<TextView>(R.id.textView_day_of_week)
        private val monthText = itemView.findViewById<TextView>(R.id.textView_month)
        private val textViewCount = itemView.findViewById<TextView>(R.id.textView_count)
        private val relativeLayoutBox = itemView.findViewById<RelativeLayout>(R.id.relativeLayout_box)

        fun bindDay(day: Pair<String, List<Pair<Date, Work>>>) {
            // With exactly one work, the tap opens that work. With several, it opens the schedule
            // at the first work's date, typed TRAINING if the first work is a Training and CARE
            // otherwise. An empty list does nothing.
            itemView.setOnClickListener {
                day.second.firstOrNull()?.run {
                    if (day.second.size == 1) {
                        FragmentNavigator.showWork(activity, second)
                    } else {
                        FragmentNavigator.showWorkSchedule(activity, if (second is Training) {
                            DisplayWorkType.TRAINING
                        } else {
                            DisplayWorkType.CARE
                        }, first)
                    }
                }
            }
            // The key must match this pattern with full month names in the default locale, or
            // parse throws a ParseException.
            val date = SimpleDateFormat("yyyy-MMMM-dd").parse(day.first)!!
            val dayColor = if (date.isSameDay(Date())) {
                activity.roseColor
            } else {
                activity.greyLightColor
            }
            textViewCount.background.applySrcAtopColorFilter(dayColor)
            // mutate() keeps the stroke colour change from affecting other views that share this
            // drawable's state. For a RippleDrawable, the stroke goes on the layer with id
            // android.R.id.background, and the cast throws if that layer is not a
            // GradientDrawable.
            when (val background = relativeLayoutBox.background.mutate()) {
                is GradientDrawable -> {
                    background.setStroke(Helpers.dpToPx(activity, 1), dayColor)
                }
                is RippleDrawable -> {
                    (background.findDrawableByLayerId(android.R.id.background) as GradientDrawable).setStroke(Helpers.dpToPx(activity, 1), dayColor)
                }
            }
            textViewCount.text = "${day.second.size}"
            dayOfMonthText.text = Helpers.dayOfMonthFormat.format(date)
            dayOfWeekText.text = Helpers.dayOfWeekFormat.format(date)
            monthText.text = Helpers.monthFormat.format(date)
            // Marks this holder as not recyclable, so RecyclerView will not reuse it for another
            // position.
            setIsRecyclable(false)
        }
    }

    inner class DayPlusViewHolder(v: ViewGroup) : RecyclerView.ViewHolder(v) {

        private val imageViewDayPlus = itemView.findViewById<ImageView>(R.id.imageView_day_plus)

        init {
            // The icon is tinted once, when the holder is created, because the add cell is never
            // bound afterwards.
            imageViewDayPlus.drawable.applySrcAtopColorFilter(activity.textGreyColor)
            // In an AnimalActivity the animal is fixed. Write access for the work type opens an
            // empty work form. Otherwise, if the repository contains the animal, the premium
            // dialog appears. In every other case a dialog says adding is not allowed.
            if (activity is AnimalActivity) {
                itemView.setOnClickListener {
                    when (workType) {
                        WorkType.TRAINING -> {
                            if (animalRepository.matchesFilter(activity.animalKey, AccessLevel.TRAINING_WRITE)) {
                                FragmentNavigator.showWorkForm(activity, activity.animalKey, activity.animalName, "", workType, activity.isAHorse)
                            } else if (animalRepository.containsAnimal(activity.animalKey)) {
                                activity.showAnimalPremiumDialog(activity.animalName, activity.animalKey)
                            } else {
                                MaterialDialog.Builder(activity).let {
                                    it.content(R.string.calendar_add_new_no_allowed_for_trainings)
                                    it.positiveText(android.R.string.ok)
                                    it.show()
                                }
                            }
                        }
                        WorkType.CARE -> {
                            if (animalRepository.matchesFilter(activity.animalKey, AccessLevel.CARES_WRITE)) {
                                FragmentNavigator.showWorkForm(activity, activity.animalKey, activity.animalName, "", workType, activity.isAHorse)
                            } else if (animalRepository.containsAnimal(activity.animalKey)) {
                                activity.showAnimalPremiumDialog(activity.animalName, activity.animalKey)
                            } else {
                                MaterialDialog.Builder(activity).let {
                                    it.content(R.string.calendar_add_new_no_allowed_for_cares)
                                    it.positiveText(android.R.string.ok)
                                    it.show()
                                }
                            }
                        }
                    }
                }
            } else if (activity is UserActivity) {
                itemView.setOnClickListener {
                    // These visible animals are only used to tell "no animals at all" apart from
                    // "no animals you may add work to".
                    val visibleAnimals = animalRepository.findAnimals(AccessLevel.VISIBILITY)
                    // Candidates are owned animals plus animals with write access for this work
                    // type. The hash set drops entries found under both levels, as judged by
                    // UserAnimalsAccess equality.
                    val allAnimals = hashSetOf<UserAnimalsAccess>()
                    allAnimals.addAll(animalRepository.findAnimals(AccessLevel.OWNER))
                    allAnimals.addAll(when (workType) {
                        WorkType.TRAINING -> {
                            animalRepository.findAnimals(AccessLevel.TRAINING_WRITE)
                        }
                        WorkType.CARE -> {
                            animalRepository.findAnimals(AccessLevel.CARES_WRITE)
                        }
                    })
                    // Sorting by name gives the chooser dialog a stable order, and
                    // ItemSelectListener maps the picked index back into this same list.
                    val sortedAnimals = allAnimals.toList().sortedWith(NameComparator())
                    // For the chosen animal, write access opens the work form and plain ownership
                    // opens the premium dialog. Any other access level does nothing.
                    val userAccessAction: (UserAnimalsAccess) -> Unit = {
                        if (it.hasAccess(activity.userKey, when (workType) {
                                    WorkType.TRAINING -> AccessLevel.TRAINING_WRITE
                                    WorkType.CARE -> AccessLevel.CARES_WRITE
                                })
                        ) {
                            FragmentNavigator.showWorkForm(activity, it.animalId, it.name, "", workType, it.isAHorse())
                        } else if (it.hasAccess(activity.userKey, AccessLevel.OWNER)) {
                            activity.showAnimalPremiumDialog(it.name, it.animalId)
                        }
                    }
                    // The checks run in this order: no visible animals gives the "no horses"
                    // dialog; one candidate is acted on directly without a chooser; several
                    // candidates give a list dialog; no candidates, while some animals are
                    // visible, gives the not-allowed dialog for the work type.
                    if (visibleAnimals.isEmpty()) {
                        MaterialDialog.Builder(activity).let {
                            it.content(R.string.calendar_add_new_no_horses)
                            it.positiveText(android.R.string.ok)
                            it.show()
                        }
                    } else if (sortedAnimals.size == 1) {
                        userAccessAction(sortedAnimals.single())
                    } else if (sortedAnimals.size > 1) {
                        MaterialDialog.Builder(activity).let {
                            it.title(R.string.action_choose)
                            it.items(sortedAnimals.map { it.name })
                            it.itemsCallback(ItemSelectListener(userAccessAction, sortedAnimals))
                            it.show()
                        }
                    } else {
                        if (workType == WorkType.TRAINING) {
                            MaterialDialog.Builder(activity).let {
                                it.content(R.string.calendar_add_new_no_allowed_horses_for_trainings)
                                it.positiveText(android.R.string.ok)
                                it.show()
                            }
                        } else if (workType == WorkType.CARE) {
                            MaterialDialog.Builder(activity).let {
                                it.content(R.string.calendar_add_new_no_allowed_horses_for_cares)
                                it.positiveText(android.R.string.ok)
                                it.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This drawable is drawn after the last item of each section.
     */
    override fun getLastDivider(section: Int) = ContextCompat.getDrawable(activity, R.drawable.end_news_date_day)

    fun setDays(value: Map<String, List<Pair<Date, Work>>>?) {
        // toList keeps the map's iteration order, and that order becomes the display order of the
        // day cells.
        days = value?.toList()
        notifyDataSetChanged()
    }

    // The first item is the "add" button, followed by one item per day
    override fun getItemCount() = if (days?.size != null) {
        // For example, three days give 4 items. A null list gives 1, so only the add cell shows.
        1 + (days!!.size)
    } else {
        1
    }

    /**
     * Only position 0 is the add cell. Position 3, for instance, is a day cell bound to days[2].
     */
    override fun getItemViewType(position: Int) = when (position) {
        PLUS_VIEW_TYPE -> PLUS_VIEW_TYPE
        else -> DAY_VIEW_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DayViewHolder -> {
                // The add holder needs no binding, because its click behaviour is set up in its
                // init block.
                if (position > 0) {
                    holder.bindDay(days!![position - 1])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The views are inflated with attachToRoot false because RecyclerView attaches item
            // views itself.
            PLUS_VIEW_TYPE -> DayPlusViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_day_plus, parent, false) as ViewGroup)
            else -> DayViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_day, parent, false) as ViewGroup)
        }
    }
}
