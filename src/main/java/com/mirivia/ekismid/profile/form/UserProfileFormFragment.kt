/*
 * Shows an editable form for the signed-in user's profile, fills it from a view model, checks and
 * saves the input, and lets the user pick a country or delete the account. onCreate takes the host
 * activity and subscribes to the view model's profile state. onViewCreated then wires the buttons
 * and either reuses a profile state the view model already holds or starts a fetch. Each Success
 * state feeds populateForm, which is the only place the save button gets enabled. The selected
 * country and the progress dialog are kept in fields shared by the click handlers, and submitForm
 * reads the country back.
 */
package com.mirivia.ekismid.profile.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.CountryUtils
import com.mirivia.ekismid.helpers.ErrorDialog
import com.mirivia.ekismid.model.UserProfileExtended
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textfield.TextInputEditText

class UserProfileFormFragment : Fragment() {
    /**
     * Host activity, set in onCreate before any other method runs; it supplies the user key, auth,
     * database, Firestore instance and the fragment manager used to close the screen.
     */
    private lateinit var activity: BaseActivity
    private lateinit var userProfileFormViewModel: UserProfileFormViewModel
    /**
     * Progress dialog for account removal, kept so a dialog already showing can be dismissed
     * before a new one replaces it.
     */
    private var loadingDialog: MaterialDialog? = null
    /**
     * Country chosen in the picker, or resolved from the stored profile code; at submit its code
     * takes precedence over the stored value.
     */
    private var selectedCountry: CountryUtils.Country? = null

    /**
     * Results do not come back here; they arrive as state changes at the observer set up in
     * onCreate. The retry dialog also calls this.
     */
    private fun loadProfile(){
        userProfileFormViewModel.fetch(activity, activity.userKey)
    }

    /**
     * Only non-blank profile values are written, so a null or blank field leaves whatever text the
     * input already holds. Enabling save at the end means saving is possible only after a profile
     * has been shown.
     */
    private fun populateForm(profile: UserProfileExtended) {
        profile.firstName?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstName).setText(it)
        }

        profile.lastName?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastName).setText(it)
        }

        // Fall back to the signed-in account's e-mail; a known e-mail can't be edited
        val email = profile.email?.takeIf { it.isNotBlank() } ?: activity.auth.currentUser?.email
        // With no known e-mail the field is enabled again, so the user must type one; submitForm
        // rejects an empty e-mail.
        email?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).apply {
                setText(it)
                isEnabled = false
            }
        } ?: run {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).apply {
                isEnabled = true
            }
        }

        profile.street?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStreet).setText(it)
        }
        profile.street2?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStreet2).setText(it)
        }

        profile.zipCode?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextZipCode).setText(it)
        }

        profile.city?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCity).setText(it)
        }

        profile.mobile?.takeIf { it.isNotBlank() }?.let {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMobile).setText(it)
        }

        // A stored code that getCountry cannot resolve leaves both selectedCountry and the country
        // field unchanged; submitForm then sends the stored code as it is.
        profile.country?.takeIf { it.isNotBlank() }?.let {
            CountryUtils.getCountry(it)?.let { country ->
                selectedCountry = country
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCountry).setText(country.name)
            }
        }

        requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = true
    }

    private fun submitForm() {
        // Saving needs the latest state to be Success, so clicks during Loading or Failure do
        // nothing. This check also lets the country fallback below cast the state to Success.
        if (userProfileFormViewModel.getProfile().value !is ViewState.Success) {
            return
        }

        // Each value is trimmed and a blank result becomes null, so input of only spaces counts as
        // empty.
        val firstName = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstName)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val lastName = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastName)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val email = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }

        // All three required fields are checked before returning, so each empty one gets its own
        // error message in the same pass.
        var valid = true

        if(firstName == null){
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstName).error = getString(R.string.forms_error_empty_text, getString(R.string.user_first_name))
            valid = false
        }

        if(lastName == null){
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastName).error = getString(R.string.forms_error_empty_text, getString(R.string.user_last_name))
            valid = false
        }

        if(email == null){
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_empty_text, getString(R.string.email))
            valid = false
        }

        if(!valid) {
            MaterialDialog.Builder(activity).apply {
                title(R.string.forms_error_title)
                content(R.string.forms_error_message)
                positiveText(android.R.string.ok)
            }.show()

            return
        }

        // Always true once valid holds, but it smart-casts the three values to non-null String for
        // updateProfile.
        if (firstName != null && lastName != null && email != null) {
            val street = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStreet)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val street2 = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextStreet2)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val zipCode = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextZipCode)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val city = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCity)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val mobile = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextMobile)?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            // The country is sent as its code, not its display name. A stored code that matches
            // no known country is kept as it is; null only when none was stored or picked.
            val country = selectedCountry?.code ?: (userProfileFormViewModel.getProfile().value as ViewState.Success).value?.country

            // Save is disabled so the form cannot be sent twice. The screen is popped right away
            // and does not wait for the update result.
            requireView().findViewById<TextView>(R.id.buttonSave).isEnabled = false
            userProfileFormViewModel.updateProfile(activity.userKey, activity.database, firstName, lastName, email, street, street2, zipCode, city, country, mobile)
            activity.supportFragmentManager.popBackStack()
        }
    }

    /**
     * The observer uses the fragment itself as lifecycle owner and reaches the form through
     * requireView in every branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This fragment must be hosted by a BaseActivity; any other host fails this cast.
        activity = getActivity() as BaseActivity
        userProfileFormViewModel = ViewModelProvider(this).get(UserProfileFormViewModel::class.java)

        userProfileFormViewModel.getProfile().observe(this, Observer<ViewState<UserProfileExtended?>> {
            state ->

            if(state is ViewState.Success){
                val profile = state.value
                val loading = requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading)

                // A Success holding no profile closes the form instead of showing empty fields.
                if(profile != null){
                    loading.visibility = View.GONE
                    populateForm(profile)
                } else {
                    loading.visibility = View.VISIBLE
                    activity.supportFragmentManager.popBackStack()
                }
            } else if(state is ViewState.Loading){
                val loading = requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading)
                loading.visibility = View.VISIBLE
            } else if(state is ViewState.Failure){
                val loading = requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading)
                loading.visibility = View.VISIBLE

                ErrorDialog.showRetryDialog(context!!,
                    {
                        loadProfile()
                    },
                    {
                        activity.supportFragmentManager.popBackStack()
                    })
            }
        })
    }


    /**
     * The layout is inflated without attaching it to the container, because the fragment manager
     * adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_form_user_profile, container, false)
    }

    /**
     * Listeners are set and save is disabled first; only then does the final step fill or fetch
     * the profile, so populateForm can enable save.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity.setToolbarTitle(getString(R.string.profil))


        requireView().findViewById<TextView>(R.id.buttonSave).text = getString(R.string.action_save)

        // Removal needs a non-empty user key and a signed-in user; if either is missing, the tap
        // does nothing.
        requireView().findViewById<TextView>(R.id.buttonRemoveAccount).setOnClickListener {
            val userKey = activity.userKey
            val currentUser = activity.auth.currentUser
            if(userKey.isNotEmpty() && currentUser != null) {
                MaterialDialog.Builder(activity).apply {
                    title(R.string.dialog_remove_account_title)
                    content(R.string.dialog_remove_account_content)
                    negativeText(android.R.string.cancel)
                    positiveText(R.string.action_delete)

                    onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            // Any earlier progress dialog is closed before the field points at the
                            // new one, so the old one is not left showing.
                            loadingDialog?.dismiss()
                            MaterialDialog.Builder(activity).apply {
                                content(R.string.pleas_wait)
                                progress(true, 100)
                            }.also {
                                loadingDialog = it.show()
                            }

                            // The user document is deleted first, and the auth account only after
                            // that succeeds. On failure the progress dialog closes and nothing
                            // else happens. The screen closes once the account is gone; a failed
                            // account deletion is shown and the screen stays.
                            activity.firestore.collection("users").document(userKey).delete().addOnCompleteListener(OnCompleteListener<Void> {
                                // The progress dialog closes as soon as the document deletion
                                // finishes, before the auth deletion starts, whether or not the
                                // document deletion succeeded.
                                loadingDialog?.dismiss()
                                if(it.isSuccessful) {
                                    currentUser.delete().addOnCompleteListener { deletion ->
                                        if (deletion.isSuccessful) {
                                            activity.finish()
                                        } else {
                                            MaterialDialog.Builder(activity).apply {
                                                title(R.string.error)
                                                // A failure without a message still shows the
                                                // dialog, with empty content.
                                                content(deletion.exception?.localizedMessage ?: "")
                                                positiveText(android.R.string.ok)
                                            }.show()
                                        }
                                    }
                                }
                            })
                        }
                    })
                }.show()
            }
        }

        // Dialog items are built from the same list in the same order, so the clicked position
        // picks the matching Country. For example, position 2 gives countries[2], whose name is
        // the text shown.
        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCountry).setOnClickListener {
            val countries = CountryUtils.getCountries()

            MaterialDialog.Builder(activity).apply {
                title(R.string.action_choose)
                items(countries.map { it.name })
                itemsCallback(object: MaterialDialog.ListCallback{
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
                        selectedCountry = countries[position]
                        requireView().findViewById<TextInputEditText>(R.id.textInputEditTextCountry).setText(text)
                    }
                })
            }.show()
        }

        // Save starts disabled here; populateForm enables it once a profile is shown.
        requireView().findViewById<TextView>(R.id.buttonSave).apply {
            isEnabled = false
            setOnClickListener {
                submitForm()
            }
        }

        // If the view model already holds a Success, for example when the view is recreated, the
        // form is filled from it with no new fetch. A null profile closes the screen. Any other
        // state, including none yet, starts a fetch.
        when (val profileState = userProfileFormViewModel.getProfile().value) {
            is ViewState.Success -> {
                profileState.value?.also {
                    populateForm(it)
                } ?: run {
                    activity.supportFragmentManager.popBackStack()
                }
            }
            else -> loadProfile()
        }
    }
}
