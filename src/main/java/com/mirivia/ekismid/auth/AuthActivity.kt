/*
 * Signs the user in to Firebase Auth with Google, Facebook or email and password, then decides
 * where to send them from their record in the realtime database. Every sign-in path opens the
 * shared progress dialog and passes its task to handleSignInResult. On success, handleSignInResult
 * reads the user's node once, with this activity as the ValueEventListener. onDataChange then
 * opens UserActivity, saves a profile built from the display name, or shows the register fragment.
 * saveUserProfile's write reports back through onComplete, and whichever callback ends a flow
 * dismisses progressDialog.
 */
package com.mirivia.ekismid.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.util.getUserRef
import com.mirivia.ekismid.utilities.ActivityNavigator
import com.mirivia.ekismid.utilities.AuthFragmentNavigator
import com.facebook.CallbackManager
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.FirebaseNetworkException
import com.afollestad.materialdialogs.MaterialDialog
import timber.log.Timber

class AuthActivity : AppCompatActivity(), ValueEventListener, OnCompleteListener<Void> {

    /**
     * AuthFragment's Facebook LoginButton registers its callback here; it only hears about results
     * because onActivityResult forwards every result to it.
     */
    lateinit var mFacebookCallbackManager: CallbackManager

    private var progressDialog: MaterialDialog? = null

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val database = FirebaseDatabase.getInstance()
    /**
     * Set in onCreate. AuthFragment uses it to sign out and to build the Google sign-in intent, so
     * it must exist before those buttons are clicked.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        mFacebookCallbackManager = CallbackManager.Factory.create()


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // AuthFragment is added with addToBackStack, so the root screen counts as one back-stack
        // entry; onBackPressed relies on that count of 1 to spot the root.
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frameLayout_container, AuthFragment(), "AuthFragment")
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

    }

    override fun onStart() {
        super.onStart()
        // An already signed-in user skips the buttons: the one-time read lets onDataChange route
        // them. No dialog is shown on this path, so the dismiss checks in the listeners find
        // nothing to close.
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            database.getUserRef(firebaseUser.uid).addListenerForSingleValueEvent(this)
        }
    }



    private fun showProgressDialog() {
        val builder = MaterialDialog.Builder(this)
                .title("Authentification")
                .content(R.string.pleas_wait)
                .progress(true, 0)
        // Keeps the reference so the async callbacks can dismiss it; calling this again overwrites
        // the field and loses the older dialog.
        progressDialog = builder.show()

    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the ID token requested through requestIdToken in onCreate is used; the access token
        // argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        showProgressDialog()
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) {
                    handleSignInResult(it)
                }
    }

    /**
     * Shared completion handler for the Google, Facebook, email sign-in and registration tasks; it
     * reads only isSuccessful and exception, so any Task type fits.
     */
    fun handleSignInResult(task: Task<*>) {
        if (task.isSuccessful) {

            val firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser != null) {
                // Signed in
                if (progressDialog?.isShowing == true) {
                    // The dialog stays open while the user node loads; onDataChange or onCancelled
                    // closes it.
                    progressDialog?.setTitle("Connexion à EkismId")
                }
                database.getUserRef(firebaseUser.uid).addListenerForSingleValueEvent(this)

            } else {
                // Signed out
                if (progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
            }
        } else {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }

            // Sign in failed
            task.exception?.let {  exception ->

                // Log the error
                Timber.tag(TAG).e(exception)

                var message: String? = null
                // Select the error message to display
                when (exception) {
                    is FirebaseAuthException -> {
                        // Known codes map to localized text; any other code is shown as the raw
                        // error code string.
                        message = when (exception.errorCode) {
                            "ERROR_USER_NOT_FOUND" -> getString(R.string.error_user_not_found)
                            "ERROR_WRONG_PASSWORD" -> getString(R.string.welcome_error_password_invalid)
                            "ERROR_EMAIL_ALREADY_IN_USE" -> getString(R.string.welcome_error_email_already_in_use_by_another_account)
                            "ERROR_INVALID_EMAIL" -> getString(R.string.forms_error_invalid_email)
                            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> getString(R.string.welcome_error_email_already_registered_by_another_provider)
                            else -> exception.errorCode
                        }

                    }
                    is FirebaseNetworkException -> {
                        message = getString(R.string.welcome_error_network)
                    }
                    else -> {
                        // No custom error message
                    }
                }
                // A non-empty message is shown and the method returns, so the generic dialog is
                // not shown as well. A null message, for example from an exception of another
                // type, falls through to the generic dialog. A failed task with a null exception
                // shows no dialog at all.
                message?.takeIf { it.isNotEmpty() }?.also {
                    // Display the error dialog
                    MaterialDialog.Builder(this)
                            .title(R.string.error)
                            .content(it)
                            .positiveText(android.R.string.ok)
                            .show()

                    return
                }

                // Generic error dialog
                MaterialDialog.Builder(this)
                    .title(R.string.error)
                    .positiveText(android.R.string.ok)
                    .show()
            }

        }
    }


    fun registerWithEmail(email: String, password: String) {
        showProgressDialog()
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) {
                    handleSignInResult(it)
                }
    }


    /**
     * Only saveUserProfile registers this activity as the listener, so this runs when the profile
     * write finishes, not when a sign-in finishes.
     */
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            ActivityNavigator.launchActivityAndFinish(this, UserActivity::class.java)
        } else {
            Toast.makeText(this, "Une erreur s'est produite lors de l'enregistrement", Toast.LENGTH_SHORT).show()
        }
    }


    fun handleFacebookAccessToken(token: AccessToken) {
        Timber.tag(TAG).d("handleFacebookAccessToken: $token")

        val credential = FacebookAuthProvider.getCredential(token.token)
        showProgressDialog()
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) {
                    handleSignInResult(it)
                }
    }

    /**
     * setValue replaces the whole user node with a single "profile" child. A user without an email
     * is stored with an empty string.
     */
    fun saveUserProfile(currentUser: FirebaseUser, firstName: String, lastName: String) {
        val updateValue = HashMap<String, Any>()
        val profile = HashMap<String, Any>()
        profile["email"] = currentUser.email ?: ""
        profile["firstName"] = firstName
        profile["lastName"] = lastName
        updateValue["profile"] = profile
        database.getUserRef(currentUser.uid)
                .setValue(updateValue)
                .addOnCompleteListener(this)

    }

    fun signInWithEmail(email: String, password: String) {
        showProgressDialog()
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) {
                    handleSignInResult(it)
                }
    }

    //region DatabaseListeners
    override fun onCancelled(databaseError: DatabaseError) {
        // A cancelled read only closes the dialog; the user stays on the current screen with no
        // message.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
        // An existing node means the user is already registered, so no profile is written.
        if (dataSnapshot.exists()) {
            ActivityNavigator.launchActivityAndFinish(this, UserActivity::class.java)
        } else {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser != null) {
                // Split the display name into first and last name
                val names = currentUser.displayName?.trim()?.split(" ")
                var firstName: String? = null
                var lastName: String? = null
                if (names != null && names.isNotEmpty()) {
                    firstName = names.first().trim()
                    lastName = names.last().trim()
                }
                // An empty display name splits into one empty string, which is blank, so those
                // users are sent to the register fragment with empty names to fill in.
                if (firstName != null && firstName.isNotBlank() && lastName != null && lastName.isNotBlank()) {
                    saveUserProfile(currentUser, firstName, lastName)
                } else {
                    AuthFragmentNavigator.showRegisterFragment(this, firstName, lastName)
                }
            }
        }
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a Google result with data is handled here. The Facebook manager below receives
        // every result, including ones with null data.
        if (data != null)
            if (requestCode == REQUEST_CODE_SIGN_IN) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    val account = task.getResult(ApiException::class.java)
                    if (account != null) {
                        firebaseAuthWithGoogle(account)
                    }

                } catch (e: ApiException) {
                    // Google Sign In failed, update UI appropriately
                    Timber.tag(TAG).e(e)
                }

            }

        // Pass the activity result back to the Facebook SDK
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // Above the root entry a back press pops a fragment; at the root it asks for confirmation
        // before finishing.
        if (fragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            val builder = MaterialDialog.Builder(this)
                    .title(R.string.quit)
                    .content(R.string.are_you_sure_you_want_to_quit)
                    .positiveText(R.string.quit)
                    .negativeText(android.R.string.cancel)
                    .onPositive { _, _ ->
                        this@AuthActivity.finish()
                    }
            builder.show()
        }
    }

    companion object {

        /**
         * AuthFragment starts the Google intent with this code, through the activity.
         */
        const val REQUEST_CODE_SIGN_IN = 9001

        private const val TAG = "AuthActivity"
    }

}
