/*
 * Shows a bottom sheet where the user writes a message to a market vendor. It fills in the
 * sender's details from the loaded profile, checks the form, and stores the message as a new
 * Firestore document. `newInstance` puts the subject and recipient into the arguments, and
 * `onCreate` reads them back from the saved state or the arguments. `onCreate` also gets the user
 * view model from the host activity. `onViewCreated` fills the fields and sets up the send button,
 * and every view lookup goes through a cache that `onDestroyView` clears.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.message.Message
import com.mirivia.ekismid.message.MessageFrom
import com.mirivia.ekismid.message.MessageTo
import com.mirivia.ekismid.util.newDocumentMessage
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MarketMessageFragment :
    BottomSheetDialogFragment() {

    companion object Factory {
        private const val TO_KEY = "to"
        private const val SUBJECT_KEY = "subject"

        /**
         * Puts the values in the arguments bundle so they are kept when the system recreates the
         * fragment. `MessageTo` must be `Serializable` for `putSerializable`.
         */
        fun newInstance(subject: String, to: MessageTo): MarketMessageFragment {
            val fragment = MarketMessageFragment()
            val args = Bundle()
            args.putString(SUBJECT_KEY, subject)
            args.putSerializable(TO_KEY, to)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * These are set in `onCreate`, and reading any of them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var activity: BaseActivity
    lateinit var userViewModel: UserDataViewModel
    lateinit var subject: String
    lateinit var to: MessageTo

    // Looked-up views, kept until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null


    /**
     * Uses the same keys as the arguments, so `onCreate` can read either bundle with the same
     * code.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SUBJECT_KEY, subject)
        outState.putSerializable(TO_KEY, to)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The profile is used only when it is a `ViewState.Success`. Null or any other state
        // leaves the fields empty. A Success value that is not a `UserProfileExtended` makes the
        // `as` cast throw.
        userViewModel.profile.value?.let {
            with(it) {
                if (this is ViewState.Success<*>) {
                    this.value as UserProfileExtended?
                } else {
                    null
                }
            }?.let {
                // Email and mobile are set only when present, while the full name is always
                // copied.
                it.email?.let {
                    (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_EMAIL_VALUE) as EditText).setText(it)
                }
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_FULL_NAME_VALUE) as EditText).setText(it.fullName)
                it.mobile?.let {
                    (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_PHONE_VALUE) as EditText).setText(it)
                }
            }
        }

        (findCachedViewById(R.id.BUTTON_SEND_MESSAGE) as Button).setOnClickListener {
            // Each field is trimmed and an empty result becomes null, so "   " counts as missing.
            // Phone is read the same way but never checked, so it is optional.
            val body = (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_BODY_VALUE) as EditText).text?.trim()?.takeIf {
                it.isNotEmpty()
            }?.toString()
            val fullName = (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_FULL_NAME_VALUE) as EditText).text?.trim()?.takeIf {
                it.isNotEmpty()
            }?.toString()
            val email = (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_EMAIL_VALUE) as EditText).text?.trim()?.takeIf {
                it.isNotEmpty()
            }?.toString()
            val phone = (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_PHONE_VALUE) as EditText).text?.trim()?.takeIf {
                it.isNotEmpty()
            }?.toString()

            // Every check runs rather than stopping at the first failure, so all bad fields show
            // their error together. Fields that pass get their error cleared, which removes
            // messages left from an earlier tap.
            var valid = true
            if (body == null) {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_BODY_VALUE) as EditText)
                    .error = getString(R.string.forms_error_empty_text, getString(R.string.market_message_form_label_your_message_to_vendor))
                valid = false
            } else {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_BODY_VALUE) as EditText).error = null
            }

            if (fullName == null) {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_FULL_NAME_VALUE) as EditText)
                    .error = getString(R.string.forms_error_empty_text, getString(R.string.full_name))
                valid = false
            } else {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_FULL_NAME_VALUE) as EditText).error = null
            }

            // A non-empty email must also match the platform email pattern, and it gets a
            // different error text when it does not.
            if (email == null) {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_EMAIL_VALUE) as EditText)
                    .error = getString(R.string.forms_error_empty_text, getString(R.string.email))
                valid = false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_EMAIL_VALUE) as EditText)
                    .error = getString(R.string.forms_error_invalid_email)
                valid = false
            } else {
                (findCachedViewById(R.id.EDIT_TEXT_MARKET_MESSAGE_EMAIL_VALUE) as EditText).error = null
            }

            // An invalid form shows a dialog and leaves the listener without sending anything.
            if (!valid) {
                com.afollestad.materialdialogs.MaterialDialog.Builder(activity).run {
                    this.title(R.string.forms_error_title)
                    this.content(R.string.forms_error_message)
                    this.positiveText(android.R.string.ok)
                    this.show()
                }
                return@setOnClickListener
            }

            // `valid` already implies these three are non-null, but the checks let Kotlin
            // smart-cast them to `String` for the constructors. The button is disabled first so
            // repeat taps cannot send again before the sheet closes.
            if (body != null && email != null && fullName != null) {
                (findCachedViewById(R.id.BUTTON_SEND_MESSAGE) as Button).isEnabled = false

                val messageFrom = MessageFrom(fullName, email, phone, activity.userKey)
                val message = Message(messageFrom, to, subject, body)
                val map =  Message.toMessageHashMap(message)
                // The write is not awaited, so the toast and the dismiss run at once whatever the
                // write's outcome.
                activity.firestore.newDocumentMessage().set(map)
                Toast.makeText(activity, R.string.market_message_sent, Toast.LENGTH_SHORT).show()
                this@MarketMessageFragment.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if this fragment is hosted by any activity other than BaseActivity.
        activity = getActivity() as BaseActivity
        // Scoping the provider to the activity returns the same `UserDataViewModel` each time this
        // fragment is recreated within that activity.
        val viewModelFactory = ViewModelFactory(UserDataViewModel::class.java)
        userViewModel = ViewModelProvider(activity, viewModelFactory)[UserDataViewModel::class.java]

        // On first creation `savedInstanceState` is null, so the arguments are used. `arguments!!`
        // throws if the fragment was made without `newInstance`.
        val args = savedInstanceState ?: arguments!!
        subject = args.getString(SUBJECT_KEY)!!
        to = args.getSerializable(TO_KEY) as MessageTo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // `attachToRoot` is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_market_message, container, false)
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    /**
     * On a miss, the lookup searches the current view and stores the result. A stored null still
     * counts as a miss, so the next call searches again. When there is no view yet, null is
     * returned and nothing is stored.
     */
    fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cached = cache[id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            cache[id] = cached
        }
        return cached
    }

    /**
     * Clearing the cache stops views from the destroyed hierarchy from being returned once a new
     * view is created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    /**
     * Builds a `UserDataViewModel` whenever the requested class is `clazz` or a supertype of it,
     * and throws otherwise. `clazz` is used only for that check.
     */
    class ViewModelFactory(private val clazz: Class<*>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(clazz)) {
                @Suppress("UNCHECKED_CAST")
                return UserDataViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
