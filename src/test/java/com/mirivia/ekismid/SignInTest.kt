/*
 * Drives the app's sign-in flows end to end under Robolectric: each scenario opens the app from
 * its launcher intent, follows the activities it starts, and then checks the screen reached, the
 * texts and dialogs shown, and what the database holds afterwards. The private helpers are the
 * steps of these scenarios. start() launches and chases started activities, tap and type act on
 * views, and account() seeds an e-mail user. googleResult, googleSignIn and the Facebook test feed
 * prepared results back through each SDK's own result path. All tests share the FirebaseAuth and
 * FirebaseDatabase instances, so the order of account() and signOut() calls decides which screen
 * start() reaches.
 */
package com.mirivia.ekismid

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.util.Base64
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageButton
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.auth.AuthActivity
import com.mirivia.ekismid.splash.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(AppTestRunner::class)
class SignInTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the current run
     * instead of one captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Removes and returns the oldest queued start request, or null when none is left. goesTo,
     * start and the tests all draw from this one queue, so each started activity can be checked
     * only once.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The intent must name an explicit component; an implicit intent makes the !! throw. setup()
     * takes the activity through create, start and resume before idle() runs and the activity is
     * returned.
     */
    private fun launch(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
    ).setup().get().also { idle() }

    /** Opens the app from its launcher as a user does and follows the screens it starts; returns the last one. */
    private fun start(): Activity {
        // Drops start requests left over from earlier steps, so the loop below follows only what
        // this launch starts and does not relaunch a stale screen.
        shadowOf(app).clearNextStartedActivities()
        // The !! fails the test if the manifest declares no launcher activity for the package.
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Each launched screen may start another, so this keeps launching the next queued intent
        // until none is left. For example, if A starts B and B starts nothing, B is launched and
        // returned.
        while (true) activity = launch(next() ?: return activity)
    }

    /**
     * Looks the view up by its visible text under the decor view, so the !! fails the test when
     * that text is not on screen. idle() then runs before the next step looks at the result.
     */
    private fun Activity.tap(text: String) { findText(window.decorView, text)!!.performClick(); idle() }
    /**
     * Only sets the text; nothing is validated until the next tap on a button.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Null means the field carries no error, which the tests use to assert that a field passed
     * validation.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    /**
     * Null-safe throughout, so a screen without this field yields null. An empty string means the
     * field is shown but blank, which is how the profile step is recognised.
     */
    private fun Activity.field(id: Int) = findViewById<EditText>(id)?.text?.toString()
    /**
     * Reads the texts of the most recently shown dialog; the tests compare them as a list of
     * title, message and buttons, in that order.
     */
    private fun dialog() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** An e-mail account; with a profile, the users/{uid} node that the profile step writes. */
    private fun account(email: String, profile: Boolean = true): String {
        // Every seeded account uses the password secret1, which the sign-in tests type back.
        // Creating the user also signs it in, which the next line relies on.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // With profile false no profile node is written; that is the case where start() stops on
        // AuthActivity's profile step instead of reaching home.
        if (profile) FirebaseDatabase.getInstance().getReference("users/$uid/profile")
            .setValue(mapOf("email" to email, "firstName" to "Ann", "lastName" to "Lee"))
        // Returned so tests can build database paths under users/{uid}.
        return uid
    }

    /** The e-mail form, reached from the first screen as a user does. */
    private fun emailForm(): Activity = start().also { it.tap("Sign in with email") }

    /** What Google's sign-in screen hands back: an account with an ID token (a JWT naming the user). */
    private fun googleResult(sub: String, email: String, name: String?): Intent {
        // org.json's put with a null value removes the key, so a null name produces claims without
        // a name, which is the case that sends the user to the profile step.
        val claims = JSONObject().put("sub", sub).put("email", email).put("name", name)
        // Builds a three-segment token; only the middle segment carries the claims, encoded
        // URL-safe and without line breaks as a token segment must be, while the outer two are
        // fixed text.
        val token = "e30." + Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".sig"
        // the library's own factory (no public one sets an ID token)
        val account = GoogleSignInAccount.zaa(sub, token, email, name, null, null, null, 0L, sub, emptySet())
        // The account travels back in the extra googleSignInAccount, inside the intent handed back
        // as the Google screen's result.
        return Intent().putExtra("googleSignInAccount", account)
    }

    /**
     * Starts from the first screen, taps the Google button, answers the request it opens with
     * RESULT_OK and the prepared account, and returns the screen that is then showing.
     */
    private fun googleSignIn(sub: String, email: String, name: String?): Activity = start().also {
        it.tap("Sign in with Google")
        val asked = shadowOf(it).nextStartedActivityForResult
        // The app must have asked with request code 9001; receiveResult then delivers the answer
        // to the request that was made with this intent.
        assertEquals(9001, asked.requestCode)
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, googleResult(sub, email, name))
        // Lets the work triggered by the result finish before callers look at the screen or the
        // database.
        idle()
    }

    /**
     * Consumes one queued start request and compares class names; when nothing was started the
     * null name fails the assertion.
     */
    private fun goesTo(cls: Class<*>) = assertEquals(cls.name, next()?.component?.className)

    @Test
    fun startRoutesByUserAndProfile() {
        // no user: the sign-in choices
        val first = start()
        // With nobody signed in, the launcher flow ends on the sign-in choices.
        assertTrue(first is AuthActivity)
        // A list comparison, so the three buttons must appear in exactly this order.
        assertEquals(listOf("Sign in with Facebook", "Sign in with Google", "Sign in with email"), texts(first.window.decorView))
        // a user without users/{uid}: AuthActivity, which asks for the profile
        account("ann@example.com", profile = false)
        // account() left this user signed in but wrote no profile, so the flow stops on
        // AuthActivity.
        val auth = start()
        assertTrue(auth is AuthActivity)
        // An empty string rather than null shows that the first-name field of the profile step is
        // on screen.
        assertEquals("", auth.field(R.id.textInputEditTextFirstname))
        // a user with users/{uid}: home
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A single field is enough to make the profile node exist, and that alone routes start()
        // to home.
        FirebaseDatabase.getInstance().getReference("users/$uid/profile/firstName").setValue("Ann")
        assertTrue(start() is UserActivity)
        // a cancelled read: a toast, and the splash stays
        FirebaseDatabase.getInstance().deniedReads.add("users")
        // Launched directly rather than through start(), so nothing is followed and the splash
        // screen itself can be checked.
        val splash = launch(Intent(app, SplashActivity::class.java))
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        // After the failed read, no screen is started and the splash screen is not finishing.
        assertTrue(next() == null && !splash.isFinishing)
    }

    @Test
    fun emailSignInOpensHome() {
        // The user exists but is signed out, so the form has a real account to sign in with.
        account("ann@example.com")
        FirebaseAuth.getInstance().signOut()
        val auth = emailForm()
        auth.type(R.id.textInputEditTextEmail, "ann@example.com")
        auth.type(R.id.textInputEditTextPassword, "secret1")
        auth.tap("Sign in")
        goesTo(UserActivity::class.java)
        // The form's activity finishes once home is started, so Back does not return to it.
        assertTrue(auth.isFinishing)
    }

    @Test
    fun emailFormChecksFieldsInEachMode() {
        val auth = emailForm()
        // Both fields are empty, so both get an error in a single pass.
        auth.tap("Sign in")
        assertEquals(listOf("Email is required", "Password is required"),
            listOf(auth.error(R.id.textInputEditTextEmail), auth.error(R.id.textInputEditTextPassword)))
        auth.type(R.id.textInputEditTextEmail, "ann@")
        auth.type(R.id.textInputEditTextPassword, "x")
        auth.tap("Sign in")
        assertEquals("Invalid email address", auth.error(R.id.textInputEditTextEmail))
        assertNull(auth.error(R.id.textInputEditTextPassword))
        // registration trims the password: spaces alone are no password
        auth.tap("No account yet? Register")
        auth.type(R.id.textInputEditTextEmail, "ann@example.com")
        // The same three spaces count as no password in register mode.
        auth.type(R.id.textInputEditTextPassword, "   ")
        auth.tap("Register")
        assertNull(auth.error(R.id.textInputEditTextEmail))
        assertEquals("Password is required", auth.error(R.id.textInputEditTextPassword))
        // reset asks only for a valid e-mail
        auth.tap("Forgot password?")
        // Clears the address left over from the register step, so the empty case is tested in
        // reset mode.
        auth.type(R.id.textInputEditTextEmail, "")
        auth.tap("Reset password")
        assertEquals("Email is required", auth.error(R.id.textInputEditTextEmail))
        auth.type(R.id.textInputEditTextEmail, "ann")
        auth.tap("Reset password")
        assertEquals("Invalid email address", auth.error(R.id.textInputEditTextEmail))
        // None of the rejected submits started a screen or signed anyone in.
        assertNull(next())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun authErrorsShowInDialogs() {
        account("ann@example.com")
        FirebaseAuth.getInstance().signOut()
        val auth = emailForm() as AuthActivity
        // Fills both fields, taps the given button and returns the dialog's texts as title,
        // message and button.
        fun attempt(button: String, email: String, password: String): List<String> {
            auth.type(R.id.textInputEditTextEmail, email)
            auth.type(R.id.textInputEditTextPassword, password)
            auth.tap(button)
            return dialog()
        }
        // An unknown address and a wrong password each get their own message.
        assertEquals(listOf("Error", "No user found for this email.", "OK"), attempt("Sign in", "bob@example.com", "secret1"))
        assertEquals(listOf("Error", "The password is invalid.", "OK"), attempt("Sign in", "ann@example.com", "wrong1"))
        // This address passes the form's own check, so the line on the left comes from the
        // authentication result rather than from the field validation.
        assertEquals(listOf("Error", "Invalid email address", "OK"), attempt("Sign in", "ann..lee@example.com", "secret1"))
        auth.tap("No account yet? Register")
        // Registering an address that is already in use gives the duplicate-account message.
        assertEquals(listOf("Error", "This email is already used by another account.", "OK"), attempt("Register", "ann@example.com", "secret1"))
        // a code without its own text shows as the code
        assertEquals(listOf("Error", "ERROR_WEAK_PASSWORD", "OK"), attempt("Register", "bob@example.com", "12345"))
        // failures the stand-in never gives (no network here): the same handler maps them
        val handle = AuthActivity::class.java.getDeclaredMethod("handleSignInResult", com.google.android.gms.tasks.Task::class.java)
            .apply { isAccessible = true }
        // handleSignInResult is private and takes a Task, so it is called through reflection with
        // a task that has already failed.
        handle.invoke(auth, Tasks.forException<Any>(FirebaseNetworkException("offline")))
        assertEquals(listOf("Error", "Network error, please try again.", "OK"), dialog())
        handle.invoke(auth, Tasks.forException<Any>(IllegalStateException()))
        // An exception with no mapping shows only the title and the OK button, with no message
        // line.
        assertEquals(listOf("Error", "OK"), dialog())
        // No error path starts another screen.
        assertNull(next())
    }

    @Test
    fun registrationThenProfileStepOpensHome() {
        val auth = emailForm()
        auth.tap("No account yet? Register")
        auth.type(R.id.textInputEditTextEmail, "new@example.com")
        auth.type(R.id.textInputEditTextPassword, "secret1")
        auth.tap("Register")
        // Saving with both names empty puts an error on each field; the labels double as the error
        // text.
        auth.tap("Save")
        assertEquals(listOf("First name", "Last name"),
            listOf(auth.error(R.id.textInputEditTextFirstname), auth.error(R.id.textInputEditTextLastname)))
        // The spaces around Ann are trimmed before saving, as the stored map shows.
        auth.type(R.id.textInputEditTextFirstname, " Ann ")
        auth.type(R.id.textInputEditTextLastname, "Lee")
        auth.tap("Save")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The registration address is copied into the profile next to the typed names.
        assertEquals(mapOf("email" to "new@example.com", "firstName" to "Ann", "lastName" to "Lee"), valueAt("users/$uid/profile"))
        goesTo(UserActivity::class.java)
    }

    @Test
    fun passwordResetSendsMailAndReturnsToSignIn() {
        account("ann@example.com")
        FirebaseAuth.getInstance().signOut()
        val auth = emailForm()
        auth.tap("Forgot password?")
        auth.type(R.id.textInputEditTextEmail, "ann@example.com")
        auth.tap("Reset password")
        // The confirmation dialog carries just a title and a message.
        assertEquals(listOf("Email sent", "A password reset link was sent to your email address."), dialog())
        // After the mail is sent the form is back in sign-in mode: the Sign in button is shown and
        // Reset password is gone.
        assertTrue(findText(auth.window.decorView, "Sign in") != null && findText(auth.window.decorView, "Reset password") == null)
    }

    @Test
    fun googleSignInSplitsNameOrAsksForIt() {
        // For the three-word name, the first word becomes firstName and the last word becomes
        // lastName; the middle word is dropped.
        googleSignIn("g1", "ann@gmail.com", "Ann Marie Lee")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(mapOf("email" to "ann@gmail.com", "firstName" to "Ann", "lastName" to "Lee"), valueAt("users/$uid/profile"))
        goesTo(UserActivity::class.java)
        // the same account again: its profile exists, home at once
        FirebaseAuth.getInstance().signOut()
        googleSignIn("g1", "ann@gmail.com", "Ann Marie Lee")
        // Signing in again with the same sub maps to the same Firebase user.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        goesTo(UserActivity::class.java)
        // no name: the profile step asks for it
        FirebaseAuth.getInstance().signOut()
        // With no name claim, the profile step opens empty instead of the profile being written.
        val auth = googleSignIn("g2", "bob@gmail.com", null)
        assertEquals("", auth.field(R.id.textInputEditTextFirstname))
        // an e-mail already registered with a password
        FirebaseAuth.getInstance().signOut()
        // The address is first registered with a password and signed out, so the Google attempt
        // below collides with it.
        account("cy@example.com", profile = false)
        FirebaseAuth.getInstance().signOut()
        googleSignIn("g3", "cy@example.com", "Cy Ho")
        assertEquals(listOf("Error", "This email is already registered with another sign-in method.", "OK"), dialog())
        // After the collision nobody is left signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun facebookSignInThenProfileStep() {
        val auth = start()
        auth.tap("Sign in with Facebook")
        // Facebook's login screen answers through the SDK's own result path
        val asked = shadowOf(auth).nextStartedActivityForResult
        // Reads the SDK's own login request back from the intent it started, because the result
        // must be built from that same request.
        val request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The token is valid for one hour from now (3_600_000 ms) and is issued for the app's
        // configured Facebook app id.
        val token = AccessToken("fb-token-1", app.getString(R.string.facebook_app_id), "fb1", listOf("email", "public_profile"),
            null, null, AccessTokenSource.WEB_VIEW, Date(System.currentTimeMillis() + 3_600_000), Date(), null)
        // createTokenResult is not public, so it is reached by reflection on the nested class
        // LoginClient$Result.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // Answers under the key that the SDK's login result path reads.
        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        idle()
        auth.type(R.id.textInputEditTextFirstname, "Bob")
        auth.type(R.id.textInputEditTextLastname, "Ray")
        auth.tap("Save")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // This account's profile is saved with an empty email string next to the typed names.
        assertEquals(mapOf("email" to "", "firstName" to "Bob", "lastName" to "Ray"), valueAt("users/$uid/profile"))
        goesTo(UserActivity::class.java)
        // back later: the SDK's cached token goes straight to Firebase, and home
        FirebaseAuth.getInstance().signOut()
        // The second tap opens no login screen here: the SDK's cached token signs the same user
        // straight back in, as the equal uid shows.
        start().tap("Sign in with Facebook")
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        goesTo(UserActivity::class.java)
    }

    @Test
    fun signOutFromOwnProfile() {
        val uid = account("ann@example.com")
        val home = start()
        // Home must already have stored this device's messaging token under the profile before
        // sign-out can remove it.
        val token = FirebaseInstanceId.getInstance().token!!
        assertEquals(true, valueAt("users/$uid/profile/notificationTokens/$token"))
        val toolbar = home.findViewById<ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        // The list lives in the fragment inside the container view.
        val list = (home as UserActivity).supportFragmentManager.findFragmentById(R.id.framelayout_container)!!
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to the last item so that the Sign out row is laid out; a RecyclerView creates
        // views only for the rows it shows, so findText would not otherwise find it.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        home.tap("Sign out")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out deletes this device's token from the profile as well as ending the session.
        assertNull(valueAt("users/$uid/profile/notificationTokens/$token"))
        goesTo(AuthActivity::class.java)
    }
}
