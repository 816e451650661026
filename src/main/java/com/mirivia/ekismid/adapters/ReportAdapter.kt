/*
 * Shows a list of TrainingBase reports in a sectioned RecyclerView, each row giving a care price,
 * a training price, a training duration and a date title. CareRecord entries get view type
 * TYPE_SUMMARY and every other entry gets 0. Both types inflate the same layout, and
 * SummaryViewHolder only restyles the shared views with bolder fonts and larger text. The divider,
 * section-end divider and stickiness overrides pick their drawables or flags by comparing the
 * section with TYPE_SUMMARY. setReportInfos swaps in a new list and redraws every row.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.work.entry.training.CareRecord
import com.mirivia.ekismid.work.entry.training.TrainingBase

class ReportAdapter(private val activity: BaseActivity, private var reportInfos:List<TrainingBase>) : widget.recycler.divider.SectionedRecyclerAdapter<ReportAdapter.ReportViewHolder>(){

    /**
     * TYPE_SUMMARY is both the view type of CareRecord rows and the section value tested in getDivider, getSectionEndDivider
     * and isSticky, so changing it affects all of them. It must stay different from 0, which is used for
     * every other row.
     */
    companion object {
        private const val TYPE_SUMMARY = 1
    }

    override fun getItemCount(): Int {
        return reportInfos.size
    }

    /**
     * Non-summary sections get a divider that keeps a start margin, while the summary section gets
     * the full-width variant.
     */
    override fun getDivider(section: Int): Drawable? {
        return if (section != TYPE_SUMMARY) {
            ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent_margin_start)
        } else {
            ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent)
        }
    }

    /**
     * Non-summary sections end with the variant that adds top padding, and partialSection is not
     * consulted.
     */
    override fun getSectionEndDivider(section: Int, partialSection: Int): Drawable? {
        return if (section != TYPE_SUMMARY) {
            ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent_plus_padding_top)
        } else {
            ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent)
        }
    }

    /**
     * The type depends only on the runtime class of the entry, so the list [CareRecord, other,
     * other] yields types 1, 0, 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (reportInfos[position] is CareRecord) {
            TYPE_SUMMARY
        } else {
            0
        }
    }

    /**
     * Only the summary section is sticky; every other section scrolls normally.
     */
    override fun isSticky(section: Int): Boolean {
        return section == TYPE_SUMMARY
    }

    /**
     * Both branches inflate the same layout and differ only in the holder class. The cast to
     * ViewGroup requires that layout's root to be a ViewGroup, or a ClassCastException is thrown
     * here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val holder = when (viewType) {
            TYPE_SUMMARY -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_report, parent, false)

                SummaryViewHolder(v as ViewGroup)
            }   else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_report, parent, false)

                ReportViewHolder(v as ViewGroup)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        holder.bind(reportInfos[position])
    }

    /**
     * The adapter keeps the given list by reference, with no copy, and notifyDataSetChanged
     * rebinds every visible row without item animations.
     */
    fun setReportInfos(reportInfos: List<TrainingBase>) {
        this.reportInfos = reportInfos

        notifyDataSetChanged()
    }

    fun getActivity(): BaseActivity {
        return activity
    }

    /**
     * The class is open so SummaryViewHolder can extend it, and the getters expose the private
     * views to that subclass. Each view is looked up once, when the holder is created.
     */
    open inner class ReportViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private val trainingPriceView = itemView.findViewById<TextView>(R.id.textView_training_price)
        private val trainingTimeView = itemView.findViewById<TextView>(R.id.textView_training_time)
        private val carePriceView = itemView.findViewById<TextView>(R.id.textView_care_price)

        private val trainingImageView = itemView.findViewById<ImageView>(R.id.imageView_training)
        private val careImageView = itemView.findViewById<ImageView>(R.id.imageView_care)

        private val titleView = itemView.findViewById<TextView>(R.id.textViewTitle)

        fun getCarePriceView(): TextView {
            return carePriceView
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getTrainingPriceView(): TextView {
            return trainingPriceView
        }

        fun getTrainingTimeView(): TextView {
            return trainingTimeView
        }

        /**
         * Property initializers and init blocks run in the order they are written, so the image
         * views above are already found here. The tint is applied once per holder because bind
         * never touches the icons.
         */
        init {
            trainingImageView.setColorFilter(activity.roseColor)
            careImageView.setColorFilter(activity.blueColor)
        }

        /**
         * All four texts are overwritten on every bind, so a recycled holder never keeps values
         * from its previous row.
         */
        fun bind(reportInfo: TrainingBase) {
            carePriceView.text = Work.stringifyCurrencyEuro(reportInfo.carePrice)
            trainingPriceView.text = Work.stringifyCurrencyEuro(reportInfo.trainingPrice)

            trainingTimeView.text = Training.stringifyDurationToHoursAndMinutes(activity, reportInfo.trainingDuration)

            // CareRecord rows show only the year, and other rows show month and year. capitalize()
            // uppercases only the first character, for example turning a lowercase month name into
            // a capitalized one.
            titleView.text = if (reportInfo is CareRecord) {
                Helpers.yearFormat.format(reportInfo.date)
            } else {
                Helpers.monthYearFormat.format(reportInfo.date)
            }.capitalize()
        }
    }

    /**
     * Styling runs after the superclass init, so the getters already return the found views. bind
     * never resets fonts or sizes, and RecyclerView reuses a holder only for the same view type,
     * so this styling never reaches type 0 rows.
     */
    inner class SummaryViewHolder(itemView: ViewGroup) : ReportViewHolder(itemView) {
        init {
            getTitleView().typeface = ResourcesCompat.getFont(activity, R.font.firasans_bold)
            getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

            getCarePriceView().typeface = ResourcesCompat.getFont(activity, R.font.firasans_semibold)
            getCarePriceView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            getTrainingPriceView().typeface = ResourcesCompat.getFont(activity, R.font.firasans_semibold)
            getTrainingPriceView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            getTrainingTimeView().typeface = ResourcesCompat.getFont(activity, R.font.firasans_semibold)
            getTrainingTimeView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
    }
}
