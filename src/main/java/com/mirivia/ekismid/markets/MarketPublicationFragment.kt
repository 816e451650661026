/*
 * Shows a dialog where the user picks how an ad is published: now for 30, 60 or 90 days, or saved
 * as a draft. onCreate reads the MarketAdState from saved state or arguments and observes the
 * activity-scoped SkuPacksViewModel, whose updates rewrite the price text of each duration row.
 * onViewCreated fills the three rows, draws the current choice through selectDuration and wires
 * the clicks. publicationDuration is the state every click handler writes. Publish hands it to the
 * target fragment's onActivityResult and then dismisses the dialog.
 */
package com.mirivia.ekismid.markets

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.PublicationPeriod
import com.mirivia.ekismid.R
import com.mirivia.ekismid.SkuPacksViewModel
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.util.convertSpToPx
import com.mirivia.ekismid.util.formatPriceWithCurrency
import com.mirivia.ekismid.util.setSelfSpan

class MarketPublicationFragment : DialogFragment() {

    /**
     * Opens the sales terms page in a Custom Tab, launched from the anchor view's context.
     */
    private class TermsLinkListener(
        private val anchorView: View
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            CustomTabsIntent.Builder().build()
                .launchUrl(
                    anchorView.context,
                    Uri.parse("http://www.shop.example/conditions-generales-de-vente")
                )
        }
    }

    /**
     * Set in onCreate by casting the host activity, so a host that is not a BaseActivity throws
     * ClassCastException there. It supplies strings and the rose colour, and it owns the view
     * model.
     */
    private lateinit var activity: BaseActivity

    /**
     * Taken from savedInstanceState when present, otherwise from arguments. It is written back in
     * onSaveInstanceState and decides whether the draft chooser is wired.
     */
    private lateinit var marketFormState: MarketAdState

    /**
     * The current choice, starting at DAYS30. It is changed only through selectDuration and sent
     * as the result extra on publish.
     */
    private var publicationDuration: AdDuration = AdDuration.DAYS30

    private lateinit var skuSubscriptionTypesDetailsViewModel: SkuPacksViewModel

    /**
     * Stores the choice and redraws the dialog for it. DRAFT hides the duration list and relabels
     * the button "register". Any other value shows the list and moves the tick: for DAYS60 only
     * the 60-day row's value text gets ic_duration_selected, and the other two rows are cleared.
     * It needs the view to exist, because requireView throws before onViewCreated.
     */
    private fun selectDuration(duration: AdDuration) {
        publicationDuration =  duration

        when (duration) {
            AdDuration.DRAFT -> {
                requireView().findViewById<TextView>(R.id.textviewPublicationType).text =
                    getString(R.string.market_state_draft)
                requireView().findViewById<LinearLayout>(R.id.linearLayoutPublicationDuration).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.buttonPublish).text =
                    getString(R.string.register)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.textviewPublicationType).text = getString(R.string.now)
                requireView().findViewById<LinearLayout>(R.id.linearLayoutPublicationDuration).visibility =
                    View.VISIBLE
                // Only the three day durations map to rows, so any other non-DRAFT AdDuration
                // throws IllegalStateException.
                val selectedItemView = when (duration) {
                    AdDuration.DAYS30 -> requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30)
                    AdDuration.DAYS60 -> requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60)
                    AdDuration.DAYS90 -> requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90)
                    else -> {
                        throw IllegalStateException()
                    }
                }
                // The arguments are left, top, right and bottom drawable resources, and 0 means
                // none. Passing 0 to the unselected rows removes a tick set by an earlier
                // selection.
                requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30).findViewById<TextView>(R.id.textViewValue)
                    .setCompoundDrawablesWithIntrinsicBounds(0,0, if (selectedItemView == requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30)) R.drawable.ic_duration_selected else 0,0)
                requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60).findViewById<TextView>(R.id.textViewValue)
                    .setCompoundDrawablesWithIntrinsicBounds(0,0, if (selectedItemView == requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60)) R.drawable.ic_duration_selected else 0,0)
                requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90).findViewById<TextView>(R.id.textViewValue)
                    .setCompoundDrawablesWithIntrinsicBounds(0,0, if (selectedItemView == requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90)) R.drawable.ic_duration_selected else 0,0)

                requireView().findViewById<Button>(R.id.buttonPublish).text =
                    getString(R.string.publish)
            }
        }
    }

    /**
     * Called from onViewCreated and again on every skuPacks emission. Until the LiveData holds a
     * list it changes nothing.
     */
    private fun updatePrices() {

        val skuDetails = skuSubscriptionTypesDetailsViewModel.skuPacks.value ?: return

        for (period in PublicationPeriod.values()) {

            // Each period is matched to the pack whose sku equals its key. A period with no
            // matching pack keeps its current text, which is "-" from onViewCreated.
            val skuDetail = skuDetails.firstOrNull { it.sku == period.key }
                ?: continue

            when (period) {
                PublicationPeriod.DAYS30 ->
                    requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30).findViewById<TextView>(R.id.textViewValue).text =
                        formatPriceWithCurrency(skuDetail)
                PublicationPeriod.DAYS60 ->
                    requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60).findViewById<TextView>(R.id.textViewValue).text =
                        formatPriceWithCurrency(skuDetail)
                // The 90-day row shows the upper-cased "free" string rather than the pack's price,
                // but only when a pack with that key is present.
                PublicationPeriod.DAYS90 ->
                    requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90).findViewById<TextView>(R.id.textViewValue).text =
                        activity.getString(R.string.free).toUpperCase()
                else -> {}
            }
        }
    }

    /**
     * Joins the primary text (18sp, black), two spaces and the secondary text (15sp, rose colour).
     * With an empty secondary label, as for the 90-day row, the result is the styled primary label
     * followed by two spaces.
     */
    private fun buildDurationLabel(
        primaryLabel: String,
        secondaryLabel: String
    ) : SpannableStringBuilder {

        val sb = SpannableStringBuilder()

        val primaryLabelSpannable = SpannableString(primaryLabel)
        // AbsoluteSizeSpan with one argument takes pixels, so the sizes go through convertSpToPx.
        // context!! throws if the fragment is detached.
        primaryLabelSpannable.setSelfSpan(AbsoluteSizeSpan(context!!.convertSpToPx(18.0f)))
        primaryLabelSpannable.setSelfSpan(ForegroundColorSpan(Color.BLACK))

        sb.append(primaryLabelSpannable)
            .append("  ")

        val secondaryLabelSpannable = SpannableString(secondaryLabel)
        secondaryLabelSpannable.setSelfSpan(AbsoluteSizeSpan(context!!.convertSpToPx(15.0f)))
        secondaryLabelSpannable.setSelfSpan(ForegroundColorSpan(activity.roseColor))

        sb.append(secondaryLabelSpannable)

        return sb
    }

    /**
     * The window may be null, so the Dialog_Filter animations are applied only when one exists.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setWindowAnimations(R.style.Dialog_Filter)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key as newInstance, so onCreate can read the state from either bundle.
        outState.putSerializable(MARKET_FORM_STATE_KEY, marketFormState)
    }

    /**
     * The rows first get labels and "-" placeholders. updatePrices then overwrites the
     * placeholders whose prices are already known, and selectDuration draws the current choice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30).findViewById<TextView>(R.id.textViewLabel).text =
            getString(R.string.market_duration_30_days)
        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30).findViewById<TextView>(R.id.textViewValue).text =
            "-"

        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60).findViewById<TextView>(R.id.textViewLabel).text =
            buildDurationLabel(getString(R.string.market_duration_60_days), getString(R.string.market_duration_60_days_legend))
        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60).findViewById<TextView>(R.id.textViewValue).text =
            "-"

        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90).findViewById<TextView>(R.id.textViewLabel).text =
            buildDurationLabel(getString(R.string.market_duration_90_days), "")
        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90).findViewById<TextView>(R.id.textViewValue).text =
            "-"

        requireView().findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            dismiss()
        }

        updatePrices()

        selectDuration(publicationDuration)

        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays30).setOnClickListener {
            selectDuration(AdDuration.DAYS30)
        }
        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays60).setOnClickListener {
            selectDuration(AdDuration.DAYS60)
        }
        requireView().findViewById<View>(R.id.constraintLayoutPublicationDays90).setOnClickListener {
            selectDuration(AdDuration.DAYS90)
        }

        // The publication-type row is clickable only for an empty ad, so DRAFT can be chosen only
        // in that case.
        if (marketFormState is MarketAdState.EmptyAdState) {

            requireView().findViewById<LinearLayout>(R.id.linearLayoutPublicationType).setOnClickListener {

                val publications = ArrayList<String>()
                publications.add(getString(R.string.publish) + " " + getString(R.string.now))
                publications.add(getString(R.string.market_publish_later))

                with(MaterialDialog.Builder(activity)) {
                    title(activity.getString(R.string.action_choose))
                    items(publications)
                    itemsCallback(object : MaterialDialog.ListCallback {
                        override fun onSelection(
                            dialog: MaterialDialog?,
                            view: View?,
                            i: Int,
                            sequence: CharSequence?
                        ) {
                            // Index 0 ("publish now") only leaves DRAFT, switching to DAYS30, and
                            // an existing day choice is kept. Index 1 ("publish later") selects
                            // DRAFT.
                            when (i) {
                                0 -> {
                                    if (publicationDuration === AdDuration.DRAFT) {
                                        selectDuration(AdDuration.DAYS30)
                                    }
                                }
                                1 -> {
                                    selectDuration(AdDuration.DRAFT)
                                }
                            }
                        }
                    })
                    show()
                }
            }
        }

        // The root view is the anchor whose context launches the Custom Tab.
        requireView().findViewById<TextView>(R.id.textViewTerms)
            .setOnClickListener(TermsLinkListener(view))

        requireView().findViewById<Button>(R.id.buttonPublish).setOnClickListener {
            // The button is disabled before the result is sent, so a second tap before dismiss
            // takes effect does nothing.
            requireView().findViewById<Button>(R.id.buttonPublish).isEnabled =
                false// prevent double click

            // RESULT_PUBLICATION is passed as the request code and RESULT_FIRST_USER as the result
            // code, with the AdDuration under INTENT_PUBLICATION_TYPE. With no target fragment
            // nothing is delivered, but the dialog still closes.
            targetFragment?.onActivityResult(
                RESULT_PUBLICATION,
                Activity.RESULT_FIRST_USER,
                Intent().putExtra(INTENT_PUBLICATION_TYPE, publicationDuration)
            )
            dismiss()
        }
    }

    /**
     * Sets the dialog theme, caches the activity and loads the form state. Saved state takes
     * precedence over arguments, and if neither bundle exists the !! throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogTheme)

        activity = getActivity() as BaseActivity

        marketFormState = (savedInstanceState ?: arguments)!!.getSerializable(MARKET_FORM_STATE_KEY) as MarketAdState

        // Scoped to the activity, so the pack list is shared with anything else in that activity
        // using the view model. The observer follows this fragment's lifecycle and redraws the
        // prices on each change.
        skuSubscriptionTypesDetailsViewModel = ViewModelProvider(activity)[SkuPacksViewModel::class.java]
        skuSubscriptionTypesDetailsViewModel.skuPacks.observe(this, {
            updatePrices()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching to the container, which may be null for a dialog.
        return inflater.inflate(R.layout.fragment_market_publication, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The request code the target fragment receives with the publication result.
         */
        const val RESULT_PUBLICATION = 6785

        /**
         * The extra key that carries the chosen AdDuration in the result intent.
         */
        internal const val INTENT_PUBLICATION_TYPE = "publication_type"

        /**
         * Puts the form state into the arguments, where onCreate expects it when there is no saved
         * state.
         */
        fun newInstance(marketFormState: MarketAdState) : MarketPublicationFragment =
            MarketPublicationFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(MARKET_FORM_STATE_KEY, marketFormState)
                }
            }

        fun getTag() = "MarketPublicationFragment"

        /**
         * The key shared by the arguments and the saved instance state.
         */
        private const val MARKET_FORM_STATE_KEY = "marketFormState"
    }
}
