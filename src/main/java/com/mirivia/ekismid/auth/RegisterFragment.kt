/*
 * Collects a first and last name and hands them, together with the signed-in user, to
 * AuthActivity.saveUserProfile. Initial names come from the newInstance arguments or, after
 * recreation, from the saved state. onCreate reads whichever of these is present, onViewCreated
 * prefills the non-blank values, and onSaveInstanceState writes the same two fields back out. A
 * save needs both names non-blank and a current FirebaseAuth user.
 */
package com.mirivia.ekismid.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth

class RegisterFragment : Fragment() {

    private lateinit var activity: AuthActivity

    /**
     * Hold the names read in onCreate; they prefill the inputs and are the values
     * onSaveInstanceState stores.
     */
    private var savedFirstName: String? = null
    private var savedLastName: String? = null

    companion object {
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"

        /**
         * A null or blank name is stored as it is and leaves the matching input empty when the
         * view is created.
         */
        fun newInstance(firstName: String?, lastName: String?): RegisterFragment {
            val fragment = RegisterFragment()
            val bundle = Bundle()
            bundle.putString(KEY_FIRST_NAME, firstName)
            bundle.putString(KEY_LAST_NAME, lastName)
            fragment.arguments = bundle
            return fragment
        }
    }
    
    /**
     * Uses the same keys as newInstance, so onCreate can read saved state and arguments with one
     * code path.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_FIRST_NAME, savedFirstName)
        outState.putString(KEY_LAST_NAME, savedLastName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedFirstName?.isNotBlank() == true) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstname).setText(savedFirstName)
        }
        if (savedLastName?.isNotBlank() == true) {
            requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastname).setText(savedLastName)
        }

        requireView().findViewById<Button>(R.id.buttonSaveProfile).setOnClickListener {
            var cancel: Boolean

            val firstName = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstname).text?.toString()?.trim()
            val lastName = requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastname).text?.toString()?.trim()
            val firebaseUser = FirebaseAuth.getInstance().currentUser

            cancel = false
            // The error text is the field's own label string rather than a separate message. Both
            // fields are checked before cancel stops the save, so both errors can show at once.
            if (firstName.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstname).error = activity.getString(R.string.user_first_name)
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextFirstname).error = null
            }

            if (lastName.isNullOrBlank()) {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastname).error = activity.getString(R.string.user_last_name)
                cancel = true
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textInputEditTextLastname).error = null
            }

            if (cancel) return@setOnClickListener

            // Nothing is saved while no user is signed in
            if (firstName != null && lastName != null && firebaseUser != null) {
                activity.saveUserProfile(firebaseUser, firstName, lastName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AuthActivity

        // Saved state takes priority over arguments, so after recreation the saved names are used.
        // With neither present, both names stay null and nothing is prefilled.
        val bundle = savedInstanceState ?: arguments

        if(bundle != null) {
            savedFirstName = bundle.getString(KEY_FIRST_NAME)
            savedLastName = bundle.getString(KEY_LAST_NAME)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_register_ekism, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
