/*
 * Drives one authentication form that switches between sign-in, registration and password-reset
 * modes by changing which buttons, links and the password field are shown. The mode links call
 * updateViews. Each action button reads and trims the email, and the password where one is used,
 * puts error text on fields that fail a check, and stops if any check fails. Valid sign-in and
 * registration input goes to the hosting AuthActivity, while the reset mail is requested from
 * FirebaseAuth directly. The host reference is cast in onCreate, so the fragment has to be
 * attached to an AuthActivity.
 */
package com.mirivia.ekismid.auth

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.afollestad.materialdialogs.MaterialDialog

class LoginFragment : Fragment() {

    /**
     * Assigned in onCreate by casting the host activity, so attaching this fragment to any other
     * activity type throws a ClassCastException there, before any view or listener exists.
     */
    private lateinit var activity: AuthActivity

    // Screen modes of the authentication form
    companion object {
        /**
         * Plain Int codes passed to updateViews; a value other than these three matches no branch
         * and leaves every control as it was.
         */
        private const val STATE_SIGN_IN = 1
        private const val STATE_REGISTER = 2
        private const val STATE_FORGOT_PASSWORD = 3
    }

    // Shows only the controls that belong to the given mode
    private fun updateViews(mode: Int) {
        // Each branch sets every control it touches explicitly, so moving from any mode to any
        // other leaves nothing from the previous mode showing. onViewCreated never calls this, so
        // the layout's own visibility settings decide what shows until the first link is tapped.
        if (mode == STATE_SIGN_IN) {
            requireView().findViewById<Button>(R.id.buttonSignIn).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonRegister).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonResetPassword).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonAlternative).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.textViewForgotPasswordInfo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewHaveAccount).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewRegister).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewBackToSignIn).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewForgotPassword).visibility = View.VISIBLE

            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).visibility = View.VISIBLE
        } else if (mode == STATE_REGISTER) {
            requireView().findViewById<Button>(R.id.buttonSignIn).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonRegister).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewForgotPasswordInfo).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonResetPassword).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonAlternative).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.textViewHaveAccount).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewBackToSignIn).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewRegister).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewForgotPassword).visibility = View.VISIBLE

            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).visibility = View.VISIBLE
        } else if (mode == STATE_FORGOT_PASSWORD) {
            requireView().findViewById<Button>(R.id.buttonSignIn).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonRegister).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewForgotPasswordInfo).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonResetPassword).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonAlternative).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.textViewBackToSignIn).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewHaveAccount).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewRegister).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewForgotPassword).visibility = View.GONE

            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both this link and the back link return to sign-in mode; which one the user sees depends
        // on the mode being left.
        requireView().findViewById<TextView>(R.id.textViewHaveAccount).setOnClickListener {
            updateViews(STATE_SIGN_IN)
        }

        requireView().findViewById<TextView>(R.id.textViewBackToSignIn).setOnClickListener {
            updateViews(STATE_SIGN_IN)
        }

        requireView().findViewById<TextView>(R.id.textViewRegister).setOnClickListener {
            updateViews(STATE_REGISTER)
        }

        requireView().findViewById<TextView>(R.id.textViewForgotPassword).setOnClickListener {
            updateViews(STATE_FORGOT_PASSWORD)
        }

        requireView().findViewById<Button>(R.id.buttonResetPassword).setOnClickListener {
            val email = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).text?.toString()?.trim()
            if (!email.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = null
                // The format check uses the platform's email pattern; on a mismatch the field
                // shows the invalid-email error and no request is made.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_invalid_email)
                    return@setOnClickListener
                }
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = null
                // Once the mail is sent, the dialog and the switch back to sign-in follow; a failed
                // request shows its auth error as a failed sign-in does, and the mode stays.
                FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(activity) {
                    if (!it.isSuccessful) return@addOnCompleteListener activity.handleSignInResult(it)
                    MaterialDialog.Builder(activity)
                            .title(getString(R.string.welcome_forgot_password_sent_title))
                            .content(getString(R.string.welcome_forgot_password_sent_message))
                            .show()
                    updateViews(STATE_SIGN_IN)
                }
            } else {
                // The empty-text message is a format string that gets the email label as its
                // argument, the same way the other forms do it.
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_empty_text, getString(R.string.email))
            }
        }

        // Both fields are checked before returning, so an empty email and an empty password show
        // their errors together rather than one at a time.
        requireView().findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            val email = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).text?.toString()?.trim()
            val password = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).text?.toString()?.trim()
            var cancel = false

            if (email.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_empty_text, getString(R.string.email))
                cancel = true
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_invalid_email)
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = null
            }

            // The password only has to be non-blank; no length or strength rule is applied before
            // registerWithEmail.
            if (password.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).error = getString(R.string.forms_error_empty_text, getString(R.string.welcome_password))
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).error = null
            }

            if (cancel) return@setOnClickListener

            // The !! assertions hold because cancel stays false only when both isNullOrBlank
            // checks failed, which means both values are non-null.
            activity.registerWithEmail(email!!, password!!)
        }

        requireView().findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            val email = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).text?.toString()?.trim()
            // Trimmed as registration does, so the password matches the one the account was made
            // with; an all-space password counts as empty.
            val password = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).text?.toString()?.trim()
            var cancel = false

            if (email.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_empty_text, getString(R.string.email))
                cancel = true
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = getString(R.string.forms_error_invalid_email)
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextEmail).error = null
            }

            // The password has already been trimmed, so isNullOrEmpty rejects exactly the same
            // inputs as the isNullOrBlank check used for registration.
            if (password.isNullOrEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).error = getString(R.string.forms_error_empty_text, getString(R.string.welcome_password))
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextPassword).error = null
            }
            if (cancel) return@setOnClickListener

            // As in registration, reaching this line means both values passed their checks, so
            // neither is null.
            activity.signInWithEmail(email!!, password!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getActivity returns the host the fragment is attached to during onCreate, so the cast is
        // made once and kept for every listener.
        activity = getActivity() as AuthActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The view inflated here is what requireView returns in onViewCreated and inside every
        // click listener.
        return inflater.inflate(R.layout.fragment_custom_auth, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
