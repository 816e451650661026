/*
 * Collects a contact email and phone number for one step of the market form, and writes every edit
 * straight into the MarketFormViewModel that the parent fragment owns. The Next button first has
 * the ViewModel check the email. If it passes, the step needs the application's marketExchange.
 * Depending on marketFormState, it then either opens a MarketPublicationFragment dialog whose
 * result goes to the parent, or passes the exchange to the parent MarketFormFragment. A missing
 * exchange shows a toast instead, and a failed check marks the email field.
 */
package com.mirivia.ekismid.market.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FieldError
import com.mirivia.ekismid.FieldLabel
import com.mirivia.ekismid.MarketFormViewModel
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.TextChangeWatcher
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.markets.MarketPublicationFragment

class MarketFormContactFragment : Fragment() {

    private lateinit var viewModel: MarketFormViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the ViewModel to parentFragment lets every step of the form share one instance;
        // the !! throws if this fragment is not hosted as a child fragment.
        viewModel = ViewModelProvider(parentFragment!!).get(MarketFormViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_market_form_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emailEdit = requireView().findViewById<EditText>(R.id.editTextMarketFormEmail)
        // Restoring from the ViewModel keeps the typed value across view recreation; a null value
        // shows an empty field.
        emailEdit.setText(viewModel.email ?: "")
        emailEdit.addTextChangedListener(TextChangeWatcher {
            val editText = requireView().findViewById<EditText>(R.id.editTextMarketFormEmail)
            editText.error = null
            viewModel.email = it?.toString()?.trim()
        })

        val phoneEdit = requireView().findViewById<EditText>(R.id.editTextMarketFormPhone)
        phoneEdit.setText(viewModel.phone ?: "")
        phoneEdit.addTextChangedListener(TextChangeWatcher {
            viewModel.phone = it?.toString()?.trim()
        })

        val nextButton = requireView().findViewById<Button>(R.id.buttonMarketFormContactNext)
        nextButton.setOnClickListener {
            val emailErrors = arrayListOf<FieldError<FieldLabel.PredefinedLabel>>()
            // validateEmail adds any problems to the given list, so an empty list afterwards means
            // the email passed.
            viewModel.validateEmail(emailErrors)

            if (emailErrors.isEmpty()) {
                val app = activity!!.application as MyApplication
                val marketExchange = app.marketExchange

                if (marketExchange != null) {
                    // An EmptyAdState opens the publication dialog for a new ad, and a
                    // LoadedAdState hands the exchange to the parent, which must be a
                    // MarketFormFragment for the cast to succeed; any other state does nothing.
                    when (val marketAdState = viewModel.marketFormState) {
                        is MarketAdState.EmptyAdState -> {
                            MarketPublicationFragment.newInstance(MarketAdState.EmptyAdState()).apply {
                                // Results of the publication dialog go to the parent form fragment
                                // under its request code, not to this step.
                                setTargetFragment(this@MarketFormContactFragment.parentFragment!!, MarketPublicationFragment.RESULT_PUBLICATION)
                            }.also {
                                // The dialog is shown on the activity's fragment manager, not on
                                // this fragment's child manager.
                                it.show(activity!!.supportFragmentManager, MarketPublicationFragment.getTag())
                            }

                        }
                        is MarketAdState.LoadedAdState -> {
                            (this@MarketFormContactFragment.parentFragment!! as MarketFormFragment).onMarketEuroChange(
                                marketExchange
                            )
                        }
                        else -> Unit
                    }
                } else {
                    // A null marketExchange on the application leads here, and the step stays
                    // where it is.
                    val toastText = requireContext().getString(R.string.unable_to_access_the_conversion_service)
                    Toast.makeText(
                        requireActivity(),
                        toastText,
                        Toast.LENGTH_SHORT
                    ).show()

                }
            } else {
                val editText = requireView().findViewById<EditText>(R.id.editTextMarketFormEmail)
                // Clearing first drops any stale error, so only the errors from this check are
                // shown.
                editText.error = null

                emailErrors.forEach {
                    if (it.label is FieldLabel.PredefinedLabel.EmailLabel) {
                        val editTextEmail =
                            requireView().findViewById<EditText>(R.id.editTextMarketFormEmail)
                        // Only EmailLabel errors are shown; if there are several, each overwrites
                        // the last, so the final one stays visible.
                        editTextEmail.error = it.describe(editTextEmail.context)

                    }


                }
            }
        }
        (activity as BaseActivity).setToolbarTitle(getString(R.string.form_contact_toolbar_title))

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
