/*
 * Lets the user edit species, gender, country, age and price filters in a bottom sheet, holding
 * choices in its own fields and passing them to the shared MarketViewModel only on Apply. onCreate
 * must run first, as it sets the activity and both activity-scoped view models that the view setup
 * reads. onViewCreated derives full age and price ranges from the stats MarketStatsViewModel
 * already holds, configures both range bars, then loads the current filters through showFilters.
 * Show methods store a selection and redraw its row; dialogs and range-bar listeners feed the same
 * fields, and a range covering everything is kept as null.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.DocumentResult
import com.mirivia.ekismid.MarketStatsViewModel
import com.mirivia.ekismid.MarketViewModel
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.CountryUtils
import com.mirivia.ekismid.market.MarketFilter
import com.mirivia.ekismid.market.MarketFilter.AgeFilter
import com.mirivia.ekismid.market.MarketFilter.CountryFilter
import com.mirivia.ekismid.market.MarketFilter.GenderFilter
import com.mirivia.ekismid.market.MarketFilter.PriceFilter
import com.mirivia.ekismid.market.MarketFilter.SpeciesFilter
import com.mirivia.ekismid.market.MarketStats
import com.mirivia.ekismid.market.Price
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory
import com.appyvet.materialrangebar.RangeBar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class MarketsFilterFragment : BottomSheetDialogFragment() {

    /**
     * Pending selections shown in the sheet; null means no restriction for that kind, and only
     * non-null ones reach setFilters on Apply.
     */
    private var speciesFilter: SpeciesFilter? = null
    private var genderFilter: GenderFilter? = null
    private var countryFilter: CountryFilter? = null
    private var ageFilter: AgeFilter? = null
    private var priceFilter: PriceFilter? = null

    /**
     * Full ranges derived from market stats in onViewCreated; null when stats or their data are
     * missing, which hides that section and makes showAgeFilter and showPriceFilter drop any
     * filter.
     */
    private var ageRange: AgeFilter? = null
    private var priceRange: PriceFilter? = null
    private lateinit var marketsViewModel: MarketViewModel
    private lateinit var marketsFilterViewModel: MarketStatsViewModel

    /**
     * Host activity, cast in onCreate; used as the ViewModelProvider owner, the dialog context and
     * the source of the application's market exchange.
     */
    internal lateinit var activity: BaseActivity

    /**
     * Stores the country choice and shows its name, or the generic "all" string when null; the
     * view must already exist.
     */
    private fun showCountryFilter(countryFilter: CountryFilter?) {
        this.countryFilter = countryFilter
        val countryTextView =
            requireView().findViewById<TextView>(R.id.textViewFilterValueCountry)
        countryTextView.text = countryFilter?.country?.name ?: getString(R.string.all_masc)
    }

    /**
     * Stores the gender choice and shows its label from the enum's string resource, falling back
     * to the "all" string when null.
     */
    @Suppress("SameParameterValue")
    private fun showGenderFilter(genderFilter: GenderFilter?) {
        this.genderFilter = genderFilter
        val genderTextView = view!!.findViewById<TextView>(R.id.textViewFilterValueGender)
        genderTextView.text =
            genderFilter?.gender?.let { getString(it.stringResId) } ?: getString(R.string.all_masc)
    }

    /**
     * Same pattern as the gender row, with the feminine "all" string as the fallback.
     */
    @Suppress("SameParameterValue")
    private fun showSpeciesFilter(speciesFilter: SpeciesFilter?) {
        this.speciesFilter = speciesFilter
        val speciesTextView = requireView().findViewById<TextView>(R.id.textViewFilterValueSpecies)
        speciesTextView.text = speciesFilter?.species?.let { getString(it.stringResId) } ?: getString(R.string.all_fem)
    }

    /**
     * Narrows a requested age filter against ageRange, stores it, and moves the age pins to it, or
     * to the full range when it is dropped.
     */
    private fun showAgeFilter(newAgeFilter: AgeFilter?) {
        val ageFilter =
            if (newAgeFilter != null && ageRange != null) {
                // Only keep the filter if it differs from the full range
                newAgeFilter.merge(ageRange!!).takeIf { it != null && it != ageRange }
            } else {
                null
            }
        this.ageFilter = ageFilter

        // With no ageRange the field is already null and the bar is left untouched. Example:
        // ageRange 1..10 and no filter put the pins at 1 and 10; a kept filter 3..6 puts them at 3
        // and 6.
        val range = ageRange?.let { ageFilter ?: it } ?: return

        val rangebar = requireView().findViewById<RangeBar>(R.id.rangebarAge)
        rangebar.setRangePinsByValue(range.min.toFloat(), range.max.toFloat())
        // Labels cover every integer of the full range, not of the filter, so ageRange 2..5 gives
        // "2", "3", "4", "5".
        val labels = (ageRange!!.min..ageRange!!.max).map { it.toString() }
        rangebar.setTickTopLabels(labels.toTypedArray())
        rangebar.invalidate()
        rangebar.requestLayout()
    }

    /**
     * Same flow as showAgeFilter for prices, except that merging also needs the application's
     * market exchange; when that is null any requested filter is discarded.
     */
    private fun showPriceFilter(newPriceFilter: PriceFilter?) {
        val priceFilter =
            if (newPriceFilter != null && priceRange != null && (activity.application as MyApplication).marketExchange != null ) {
                // Only keep the filter if it differs from the full range
                newPriceFilter.merge(priceRange!!, (activity.application as MyApplication).marketExchange!!).takeIf { it != null && it != priceRange }
            } else {
                null
            }
        this.priceFilter = priceFilter

        // range is the kept filter, or the full price range when nothing narrower survives; with
        // no priceRange the bar is left as it is.
        val range = priceRange?.let { priceFilter ?: it }

        if (range != null) {
            // Pin indices always refer to the full price range
            val priceValues = priceRange!!.values()
            val rangebar = requireView().findViewById<RangeBar>(R.id.rangebarPrice)

            // A start price missing from the full list falls back to index 0, and a missing end
            // price to the last index. Example: values [a, b, c, d] with start b and an unknown
            // end give pins 1 and 3.
            fun getRangeBarIndex(price: Price) =
                priceValues.indexOf(price).takeIf { it != -1 } ?: 0

            val startIndex = getRangeBarIndex(range.priceStart)
            val endIndex = priceValues.indexOf(range.priceEnd).takeIf { it != -1 } ?: (priceValues.size - 1)

            rangebar.setRangePinsByValue(startIndex.toFloat(), endIndex.toFloat())
            rangebar.setTickTopLabels(priceValues.map { it.price }.toTypedArray())
            rangebar.invalidate()
            rangebar.requestLayout()
        }
    }

    /**
     * Takes the first filter of each kind and passes null for any kind absent from the list, so an
     * empty list resets every row and field to no restriction.
     */
    private fun showFilters(newFilters: List<MarketFilter>) {
        showSpeciesFilter(newFilters.filterIsInstance<SpeciesFilter>().firstOrNull())

        showGenderFilter(newFilters.filterIsInstance<GenderFilter>().firstOrNull())

        showCountryFilter(newFilters.filterIsInstance<CountryFilter>().firstOrNull())

        showAgeFilter(newFilters.filterIsInstance<AgeFilter>().firstOrNull())

        showPriceFilter(newFilters.filterIsInstance<PriceFilter>().firstOrNull())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply collects only non-null selections, so rows left at "all" add nothing, then
        // replaces the view model's filters and closes the sheet.
        view.findViewById<Button>(R.id.buttonApply).setOnClickListener {
            val newFilters =
                listOfNotNull(speciesFilter, genderFilter, ageFilter, priceFilter, countryFilter)
            marketsViewModel.setFilters(newFilters)
            dismiss()
        }

        // Clearing only resets the sheet's fields and views; the view model keeps its filters
        // until Apply is tapped.
        view.findViewById<TextView>(R.id.textViewClearFilters).setOnClickListener {
            showFilters(emptyList())
        }

        // Dialog items are built from the enum array in order, so a chosen position maps straight
        // back to values[position]; the positive button clears the choice.
        view.findViewById<LinearLayout>(R.id.linearLayoutSpecies).setOnClickListener {
            val values = AnimalProfileFactory.Species.values()
            val titles = values.map { activity.getString(it.stringResId) }
            MaterialDialog.Builder(activity).apply {
                title(activity.getString(R.string.action_choose))
                items(titles)
                itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, view: View?, position: Int, text: CharSequence?) {
                        showSpeciesFilter(SpeciesFilter(values[position]))
                    }
                })
                positiveText(R.string.all_fem)
                onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        showSpeciesFilter(null)
                    }
                })
            }.show()
        }

        view.findViewById<LinearLayout>(R.id.linearLayoutGender).setOnClickListener {
            val values = AnimalProfileFactory.Gender.values()
            val titles = values.map { activity.getString(it.stringResId) }
            MaterialDialog.Builder(activity).apply {
                title(activity.getString(R.string.action_choose))
                items(titles)
                itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, view: View?, position: Int, text: CharSequence?) {
                        showGenderFilter(GenderFilter(values[position]))
                    }
                })
                positiveText(R.string.all_masc)
                onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        showGenderFilter(null)
                    }
                })
            }.show()
        }

        // Countries come from the stats value current at tap time; when there are none, the
        // country filter is cleared without opening a dialog.
        view.findViewById<LinearLayout>(R.id.linearLayoutCountry).setOnClickListener {
            val stats =
                (marketsFilterViewModel.statsResult.value as? ViewState.Success)?.let { state ->
                    (state.value as? DocumentResult.DocumentSuccess<*>)?.document as? MarketStats
                }
            val countries =
                CountryUtils.getCountries(stats?.countries?.toTypedArray() ?: emptyArray())
            if (countries.isEmpty()) {
                showCountryFilter(null)
            } else {
                MaterialDialog.Builder(activity).apply {
                    title(R.string.action_choose)
                    items(countries.map { it.name })
                    itemsCallback(object : MaterialDialog.ListCallback {
                        override fun onSelection(dialog: MaterialDialog?, view: View?, position: Int, text: CharSequence?) {
                            showCountryFilter(CountryFilter(countries[position]))
                        }
                    })
                    positiveText(R.string.all_masc)
                    onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            showCountryFilter(null)
                        }
                    })
                }.show()
            }
        }

        // Stats are read once from the current value rather than observed; anything other than a
        // success carrying MarketStats yields null, which leaves both ranges null.
        val stats =
        (marketsFilterViewModel.statsResult.value as? ViewState.Success)?.let { state ->
            (state.value as? DocumentResult.DocumentSuccess<*>)?.document as? MarketStats
        }
        // The two values of the pair from getRange build the full AgeFilter; a missing birthdates
        // or range leaves ageRange null.
        ageRange =
            stats
                ?.birthdates
                ?.getRange()
                ?.let { AgeFilter(it.first, it.second) }

        if (ageRange != null) {
            val rangebar = view.findViewById<RangeBar>(R.id.rangebarAge)
            // Ticks run from min to max in steps of 1, so each tick is one whole age and its label
            // matches.
            rangebar.setTickStart(ageRange!!.min.toFloat())
            rangebar.setTickEnd(ageRange!!.max.toFloat())
            val labels = (ageRange!!.min..ageRange!!.max).map { it.toString() }
            rangebar.setTickTopLabels(labels.toTypedArray())
            rangebar.setTickInterval(1f)
            val range = ageRange!!
            rangebar.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
                override fun onRangeChangeListener(
                    rangeBar: RangeBar?,
                    leftPinIndex: Int,
                    rightPinIndex: Int,
                    leftPinValue: String?,
                    rightPinValue: String?
                ) {
                    // Pin values arrive as strings; if either is not an integer the previous
                    // ageFilter stays. min and max are ordered whatever the pin order, and the
                    // full span stores null. Example: range 1..10 with pins 7 and 3 gives
                    // AgeFilter(3, 7); pins 1 and 10 give null.
                    val leftValue = leftPinValue?.toIntOrNull()
                    val rightValue = rightPinValue?.toIntOrNull()
                    if (leftValue != null && rightValue != null) {
                        val min = minOf(leftValue, rightValue)
                        val max = maxOf(leftValue, rightValue)
                        ageFilter =
                            if (min != range.min || max != range.max)  AgeFilter(min, max) else null
                    }
                }

                override fun onTouchStarted(rangeBar: RangeBar?) {}
                override fun onTouchEnded(rangeBar: RangeBar?) {}
            })

            view.findViewById<LinearLayout>(R.id.linearLayoutAge).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.linearLayoutAge).visibility = View.GONE
        }

        val marketExchange = (activity.application as MyApplication).marketExchange
        priceRange =
            stats
                ?.prices
                ?.getRange(marketExchange)
                ?.let { PriceFilter(it.first, it.second) }

        if (priceRange != null) {
            // The price bar works on indices, not amounts: ticks run 0 to size - 1, top labels
            // list each price, and RangeLabelFormatter turns a pin index back into its price.
            // Example: four values give ticks 0, 1, 2, 3.
            val priceValues = priceRange!!.values()
            val rangebar = view.findViewById<RangeBar>(R.id.rangebarPrice)
            rangebar.setTickInterval(1f)
            rangebar.setTickStart(0f)
            rangebar.setTickEnd(priceValues.size.toFloat() - 1)
            rangebar.setTickTopLabels(priceValues.map { it.price }.toTypedArray())
            rangebar.setFormatter(RangeLabelFormatter(priceValues))
            rangebar.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
                override fun onRangeChangeListener(
                    rangeBar: RangeBar?,
                    leftPinIndex: Int,
                    rightPinIndex: Int,
                    leftPinValue: String?,
                    rightPinValue: String?
                ) {
                    // Pin indices index priceValues directly. Example: with four values, pins 0
                    // and 3 store null, while pins 2 and 1 store PriceFilter(priceValues[1],
                    // priceValues[2]).
                    val min = minOf(leftPinIndex, rightPinIndex)
                    val max = maxOf(leftPinIndex, rightPinIndex)
                    priceFilter =
                        if (min == 0 && max == (priceValues.size - 1)) null else PriceFilter(priceValues[min], priceValues[max])
                }

                override fun onTouchStarted(rangeBar: RangeBar?) {}
                override fun onTouchEnded(rangeBar: RangeBar?) {}
            })

            view.findViewById<LinearLayout>(R.id.linearLayoutPrices).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.linearLayoutPrices).visibility = View.GONE
        }

        // Turning the switch off hides the price bar and clears the price filter; turning it on
        // only shows the bar and sets no filter by itself.
        view.findViewById<Switch>(R.id.switchFilterPrice).also { switch ->
            switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<RangeBar>(R.id.rangebarPrice).visibility = View.VISIBLE
            } else {
                view.findViewById<RangeBar>(R.id.rangebarPrice).visibility = View.GONE
                showPriceFilter(null)
            }
        }
            // Set after the listener is attached, so a state change here runs it; on when a
            // PriceFilter is already applied, off otherwise. filters must already hold a value or
            // this throws.
            switch.isChecked = marketsViewModel.filters.value!!.filterIsInstance<PriceFilter>().firstOrNull() != null
        }

        // Must come after ageRange and priceRange are set, since showAgeFilter and showPriceFilter
        // discard every filter while those are null.
        showFilters(marketsViewModel.filters.value!!)
    }

    /**
     * Both view models are obtained with the activity as owner, so they are shared with other
     * users of that owner and outlive this sheet; onViewCreated relies on all three fields set
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        marketsFilterViewModel = ViewModelProvider(
            activity,
            FilterViewModelFactory(
                MarketStatsViewModel::class.java
            )
        ).get(MarketStatsViewModel::class.java)
        marketsViewModel =
            ViewModelProvider(
                activity,
                MarketsViewModelFactory(
                    MarketViewModel::class.java,
                    this
                )
            ).get(MarketViewModel::class.java)
    }

    /**
     * Inflates the sheet layout without attaching it; the base call's result is ignored.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_filter_markets, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
