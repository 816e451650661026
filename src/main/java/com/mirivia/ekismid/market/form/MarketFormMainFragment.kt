/*
 * Runs the main step of a market ad form, keeping the animal, title, country, city, price switch,
 * amount and currency in a MarketFormViewModel that the parent fragment owns. onCreate fetches
 * that view model and the activity's UserDataViewModel, so it has to run before onViewCreated,
 * which reads both. onViewCreated fills each view from the view model and attaches listeners and
 * dialogs that write every edit straight back. An animal is picked in
 * MarketFormAnimalsListFragment, and onActivityResult receives it. The continue button validates
 * the title and then asks the parent MarketFormFragment to show the video step.
 */
package com.mirivia.ekismid.market.form

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FieldError
import com.mirivia.ekismid.FieldLabel
import com.mirivia.ekismid.MarketFormViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.CountryUtils
import com.mirivia.ekismid.helpers.TextChangeWatcher
import com.mirivia.ekismid.market.Currency
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.market.MarketAnimal
import com.mirivia.ekismid.util.currentFragment
import com.afollestad.materialdialogs.MaterialDialog

class MarketFormMainFragment : Fragment() {

    /**
     * Scoped to the parent fragment, so its values outlive this fragment's view when the parent
     * swaps child steps and come back when the view is rebuilt; reading it before onCreate throws
     * because it is lateinit.
     */
    private lateinit var marketFormViewModel: MarketFormViewModel
    private lateinit var userViewModel: UserDataViewModel

    /**
     * Stores the animal in the view model first, then updates the label. The name comes from
     * animalsAccess by animal.id only when that state is Success; otherwise the label is left
     * blank. A null animal clears the selection and shows the choose prompt.
     */
    private fun showSelectedAnimal(animal: MarketAnimal?) {
        marketFormViewModel.animal = animal

        if(animal != null) {
            // Even with Success, an id that is missing from the map makes get return null, so the
            // label is also set to an empty string in that case.
            requireView()
                    .findViewById<TextView>(R.id.textviewMarketFormAnimal)
                    .text =
                    userViewModel
                            .animalsAccess
                            .value
                            .let { (it as? ViewState.Success)?.value?.get(animal.id) }
                            ?.name
                            ?: ""
        } else {
            requireView()
                    .findViewById<TextView>(R.id.textviewMarketFormAnimal)
                    .text = getString(R.string.pleas_choose)
        }
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        requireView()
                .findViewById<TextView>(R.id.textviewMarketFormAnimal)
                .text = marketFormViewModel.animal?.mainPhoto ?: getString(R.string.action_choose)

        // Rebuilding the view, for example when returning from the video step, restores the label
        // from the stored animal, and the same animal is written back to the view model.
        showSelectedAnimal(marketFormViewModel.animal)

        // The picker row only gets a click listener in EmptyAdState, so in any other state tapping
        // it does nothing and the animal stays fixed; onActivityResult applies the same check.
        if(marketFormViewModel.marketFormState is MarketAdState.EmptyAdState) {
            requireView()
                    .findViewById<LinearLayout>(R.id.linearLayoutMarketFormAnimal)
                    .setOnClickListener {
                        MarketFormAnimalsListFragment()
                                .also {
                                    // This request code is what onActivityResult matches; the
                                    // dialog is shown on the parent's childFragmentManager, and
                                    // parentFragment!! throws if this fragment is not nested.
                                    it.setTargetFragment(this, MarketFormAnimalsListFragment.requestCode)
                                }.show(parentFragment!!.childFragmentManager, MarketFormAnimalsListFragment.tag)
                    }
        }

        requireView()
                .findViewById<EditText>(R.id.editTextMarketFormTitle)
                .apply {
                    // The text is set before the watcher is added, so filling it from the view
                    // model does not trigger the watcher or write the value straight back.
                    this.setText(marketFormViewModel.title ?: "")
                    this.addTextChangedListener(
                            TextChangeWatcher {
                                // Editing removes the error that the continue button's validation
                                // put on this field. The trimmed text is stored, so clearing the
                                // field stores an empty string rather than null.
                                this.error = null
                                marketFormViewModel
                                        .title = it?.toString()?.trim()
                            }
                    )
                }

        requireView()
                .findViewById<TextView>(R.id.textViewMarketFormCountry)
                .apply {
                    // Only the country code is kept in the view model, and CountryUtils turns it
                    // into the name that is shown.
                    this.text = CountryUtils.getCountryName(marketFormViewModel.country)

                    requireView()
                            .findViewById<LinearLayout>(R.id.linearLayoutMarketFormCountry)
                            .setOnClickListener {

                                // The dialog lists country names in the same order as countries,
                                // so the callback index i selects the matching entry, and its code
                                // and name stay in step.
                                CountryUtils.getCountries()
                                        .let { countries ->
                                            MaterialDialog
                                                    .Builder(requireView()
                                                            .findViewById<LinearLayout>(R.id.linearLayoutMarketFormCountry).context)
                                                    .apply {
                                                        this.title(R.string.action_choose)
                                                        this.items(countries.map { it.name })
                                                        this.itemsCallback { _, _, i, _ ->
                                                            countries[i]
                                                                    .let {
                                                                        // The code is stored and the name is displayed,
                                                                        // matching how the label is filled when the view is
                                                                        // created.
                                                                        marketFormViewModel
                                                                                .country = it.code

                                                                        requireView()
                                                                                .findViewById<TextView>(R.id.textViewMarketFormCountry)
                                                                                .text = it.name
                                                                    }
                                                        }
                                                    }
                                                    .show()
                                        }
                            }
                }

        requireView()
                .findViewById<EditText>(R.id.editTextMarketFormCity)
                .apply {
                    // Same pattern as the title, but this field is not validated on continue, so
                    // there is no error to clear.
                    this.setText(marketFormViewModel.city ?: "")
                    this.addTextChangedListener(
                            TextChangeWatcher {
                                marketFormViewModel
                                        .city = it?.toString()?.trim()
                            }
                    )
                }

        requireView()
                .findViewById<Switch>(R.id.switchMarketFormPrice)
                .apply {
                    // Set before the listener is attached, so restoring the saved state does not
                    // call it, and the price row's visibility is therefore set by hand on the next
                    // line.
                    isChecked = marketFormViewModel.hasPrice
                    requireView()
                            .findViewById<LinearLayout>(R.id.linearLayoutPrice)
                            .visibility = if (isChecked) View.VISIBLE else View.GONE

                    // The lambda's isChecked shadows the Switch property and carries the new
                    // state, which is stored before the price row is shown or hidden.
                    this.setOnCheckedChangeListener { _, isChecked ->
                        marketFormViewModel.hasPrice = isChecked
                        requireView()
                                .findViewById<LinearLayout>(R.id.linearLayoutPrice)
                                .visibility = if (isChecked) View.VISIBLE else View.GONE
                    }
                }

        requireView()
                .findViewById<EditText>(R.id.editTextMarketFormAmount)
                .apply {
                    // A whole amount is shown without decimals: 12.00 gives toInt 12, and 12.0
                    // equals 12.0, so the text is "12". An amount of 12.5 gives 12.0 versus 12.5,
                    // so the text is "12.5".
                    this.setText(marketFormViewModel.amount?.let {
                        if (it.toInt().toDouble() == it.toDouble()) {
                            it.toInt().toString()
                        } else {
                            it.toDouble().toString()
                        }
                    } ?: "")

                    this.addTextChangedListener(
                            TextChangeWatcher {
                                // Blank input and text that does not parse as a BigDecimal, such
                                // as "1.2.3", both set amount to null, and no error is shown on
                                // the field.
                                marketFormViewModel
                                        .amount = it?.toString()?.trim()?.let { if (it.isEmpty()) null else it }?.toBigDecimalOrNull()
                            }
                    )
                }

        requireView()
                .findViewById<TextView>(R.id.textViewMarketFormCurrency)
                .apply {
                    // The currency is always non-null here, unlike the other fields, so its code
                    // is shown with no fallback.
                    this.text = marketFormViewModel.currency.code

                    requireView()
                            .findViewById<LinearLayout>(R.id.linearLayoutMarketFormCurrency)
                            .setOnClickListener {
                                // The current currency is left out, so the list only offers a
                                // change. Index i refers to this filtered list, not to
                                // Currency.values().
                                Currency.values()
                                        .filter {
                                            it != marketFormViewModel
                                                    .currency
                                        }
                                        .let { currencies ->
                                            MaterialDialog
                                                    .Builder(requireView()
                                                            .findViewById<LinearLayout>(R.id.linearLayoutMarketFormCountry).context)
                                                    .apply {
                                                        this.title(R.string.action_choose)
                                                        this.items(currencies.map { it.code })
                                                        this.itemsCallback { _, _, i, _ ->
                                                            currencies[i]
                                                                    .let {
                                                                        // Once stored, this currency is the one left out the
                                                                        // next time the list is opened.
                                                                        marketFormViewModel
                                                                                .currency = it

                                                                        requireView()
                                                                                .findViewById<TextView>(R.id.textViewMarketFormCurrency)
                                                                                .text = it.code
                                                                    }
                                                        }
                                                    }
                                                    .show()
                                        }
                            }
                }

        requireView()
                .findViewById<Button>(R.id.buttonContinueToVideoAndDescription)
                .setOnClickListener {
                    // Only the title is validated: validateTitle adds any problems to the list it
                    // is given, and an empty list means the form may move on.
                    arrayListOf<FieldError<FieldLabel.PredefinedLabel>>()
                            .also {
                                marketFormViewModel.validateTitle(it)
                            }
                            .let { errors ->
                                if (errors.isEmpty()) { // Good, continue
                                    // The video step is pushed only while the parent's current
                                    // child is this fragment type, so a tap once another child is
                                    // showing does nothing. The cast throws if the parent is not a
                                    // MarketFormFragment.
                                    if (parentFragment!!.childFragmentManager.currentFragment() is MarketFormMainFragment) {
                                        (parentFragment as MarketFormFragment)
                                                .showChildFragment(
                                                        MarketFormVideoFragment(),
                                                        "MarketFormDescriptionVideoFragment"
                                                )
                                    }

                                } else { // 1 or more issues to handle
                                    // Reset the title error
                                    requireView()
                                            .findViewById<EditText>(R.id.editTextMarketFormTitle)
                                            .error = null

                                    // Handle field specific issues
                                    errors
                                            .forEach { error: FieldError<FieldLabel.PredefinedLabel> ->
                                                error.label
                                                        .let { label ->
                                                            when (label) {
                                                                is FieldLabel.PredefinedLabel.MarketAdTitleLabel -> {
                                                                    // The error text comes from describe with the
                                                                    // button's context; each title error overwrites the
                                                                    // previous one, so with two title errors the field
                                                                    // shows the last.
                                                                    requireView()
                                                                            .findViewById<EditText>(R.id.editTextMarketFormTitle)
                                                                            .error = error.describe(requireView().findViewById<Button>(R.id.buttonContinueToVideoAndDescription).context)
                                                                }
                                                                // Generic issues (forms!) get their own dialog
                                                                is FieldLabel.PredefinedLabel.HorseLabel -> {
                                                                    // HorseLabel errors go to a MaterialDialog with the forms error
                                                                    // title and the error's own description instead of
                                                                    // to a field.
                                                                    MaterialDialog
                                                                            .Builder(
                                                                                    requireView()
                                                                                            .findViewById<Button>(R.id.buttonContinueToVideoAndDescription)
                                                                                            .context
                                                                            )
                                                                            .apply {
                                                                                this.title(R.string.forms_error_title)
                                                                                // Every HorseLabel error opens its own dialog, so
                                                                                // two such errors show two dialogs, one after the
                                                                                // other.
                                                                                this.content(error.describe(requireView().findViewById<Button>(R.id.buttonContinueToVideoAndDescription).context))
                                                                                this.positiveText(android.R.string.ok)
                                                                            }
                                                                            .show()
                                                                }
                                                                else -> Unit // Not handled case = ignored!
                                                            }
                                                        }
                                            }

                                    // Catch error on un-handled issues
                                    errors
                                            .filter { it.label !is FieldLabel.PredefinedLabel.HorseLabel && it.label !is FieldLabel.PredefinedLabel.MarketAdTitleLabel }
                                            .takeIf { it.isNotEmpty() }
                                            ?.let { // Some issues remain un-managed!
                                                // An error that is neither a HorseLabel nor a title
                                                // error, both shown above, gets this generic forms
                                                // error message.
                                                MaterialDialog
                                                        .Builder(requireView().findViewById<Button>(R.id.buttonContinueToVideoAndDescription).context)
                                                        .apply {
                                                            // A single generic dialog is shown however many
                                                            // errors went unhandled, since the filtered list is
                                                            // only checked for being non-empty.
                                                            this.title(R.string.forms_error_title)
                                                            this.content(R.string.forms_error_message)
                                                            this.positiveText(android.R.string.ok)
                                                        }
                                                        .show()
                                            }
                                }
                            }
                }

        // Set the toolbar title
        (this.activity as BaseActivity).setToolbarTitle(getString(R.string.form_main_toolbar_title))
    }

    /**
     * Receives the animal chosen in the list dialog. Both codes have to match; after that, data!!
     * and the cast throw if the extra is missing or is not a MarketAnimal.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MarketFormAnimalsListFragment.requestCode &&
                resultCode == MarketFormAnimalsListFragment.resultCode) {

            (data!!
                    .getSerializableExtra(MarketFormAnimalsListFragment.animalExtraKey) as MarketAnimal)
                    .let {
                        // Outside EmptyAdState a returned animal is dropped, so an ad that already
                        // has a state keeps its animal.
                        if(marketFormViewModel.marketFormState is MarketAdState.EmptyAdState) {
                            this.showSelectedAnimal(it)
                        }
                    }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // parentFragment!! throws if this fragment is not nested. Because onCreate runs before
        // onCreateView and onViewCreated, both lateinit fields are set before any view code uses
        // them.
        marketFormViewModel = ViewModelProvider(parentFragment!!)
                .get(MarketFormViewModel::class.java)
        // Activity-scoped user data. Its animalsAccess is used to turn a selected animal's id into
        // a display name.
        userViewModel = ViewModelProvider(this.activity!!).get(UserDataViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_market_form_main, container, false)
    }
}
