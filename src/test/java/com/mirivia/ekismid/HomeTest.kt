/*
 * Drives UserActivity's home screens under Robolectric as a user would: each test first writes an
 * account and database records, then starts the activity, taps views found by id or by visible
 * text, and checks the screen and the values read back from the database. The private helpers wrap
 * the repeated gestures (tapping, opening the inbox, the dashboard's plus chips, the own profile,
 * creating an animal) so that each test reads as a list of user steps. Every tap idles the main
 * looper afterwards, so listeners and fragment transactions have finished before the next
 * assertion. AppTestRunner gives each test a new install, which is why the same e-mails can repeat
 * from test to test.
 */
package com.mirivia.ekismid

import android.app.DatePickerDialog
import android.content.Intent
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.mirivia.ekismid.access.CalendarFragment
import com.mirivia.ekismid.care.CareFormFragment
import com.mirivia.ekismid.profile.form.UserProfileFormFragment
import com.mirivia.ekismid.userprofile.UserProfileFragment
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.animalform.AnimalFormFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class HomeTest {
    /** A new account and the profile node that registration writes (AuthActivity.saveUserProfile). */
    private fun newUser(email: String, first: String, last: String): String {
        // The account must exist and be signed in before the profile write, because the uid on the
        // next line is taken from the current user; idle(2) lets the auth task finish first.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12"); idle(2)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Only the e-mail and names are written, so the user starts with no animals; the first
        // test relies on this when it expects a one-row list.
        FirebaseDatabase.getInstance().getReference("users").child(uid)
            .setValue(mapOf("profile" to mapOf("email" to email, "firstName" to first, "lastName" to last))); idle(2)
        return uid
    }

    /**
     * Each tap idles the default 20 rounds, so a click that starts database reads or fragment
     * transactions has settled before the caller asserts. A null view fails here, which is how a
     * missing button or text shows up.
     */
    private fun tap(view: View?) { view!!.performClick(); idle() }

    /**
     * Dialog views are not in the activity's hierarchy, so dialog texts and buttons are searched
     * from the latest dialog's decor view.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    /** A share request as the server copies it into the user's inbox. */
    private fun request(me: String, animalId: String, name: String, status: String = "waiting", caresCreate: Boolean = true) {
        // The record holds the animal's name and photo, an owner node keyed "bob1" with that
        // owner's names, and five permission flags. The inbox test expects the "bob1" key to come
        // back as the accepted animal's ownerId.
        db().getReference("users/$me/requests/$animalId").setValue(mapOf("status" to status,
            "profile" to mapOf("name" to name, "mainPhoto" to "",
                "access" to mapOf("owner" to mapOf("bob1" to mapOf("profile" to mapOf("firstName" to "Bob", "lastName" to "Martin"))))),
            "permissions" to mapOf("caresRead" to true, "caresCreate" to caresCreate, "trainingsRead" to true,
                "trainingsCreate" to false, "profileEdit" to false)))
        idle(2)
    }

    /**
     * Taps the parent of the inbox icon rather than the image view itself.
     */
    private fun openInbox(a: UserActivity) = tap(a.findViewById<View>(R.id.imageViewRequest).parent as View)

    /**
     * Returns "" when the counter is hidden, so both a count ("2") and no badge can be checked
     * with one equality.
     */
    private fun badge(a: UserActivity) = a.findViewById<TextView>(R.id.notif_count).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * The dialog's choices are rows of its RecyclerView; child 0 is the first choice shown.
     */
    private fun chooseFirst() = tap((ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView.getChildAt(0))

    /** The news dashboard's row [row] (0 today, 1 trainings, 2 cares): its inner list. */
    private fun newsRow(a: UserActivity, row: Int): RecyclerView {
        // NewsFragment is nested inside the fragment tagged AnimalsFragment, so it is found
        // through that fragment's childFragmentManager; a wrong tag fails on the !!.
        val news = a.supportFragmentManager.findFragmentByTag("AnimalsFragment")!!.childFragmentManager.findFragmentByTag("NewsFragment")!!
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // fails here; each outer row holds its own inner list with id recyclerViewContent.
        return news.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!
            .itemView.findViewById(R.id.recyclerViewContent)
    }

    /**
     * Position 0 of a row's inner list is its plus chip; the tests use row 2 to add a care and row
     * 1 to try a training.
     */
    private fun plusChip(a: UserActivity, row: Int) = tap(newsRow(a, row).findViewHolderForAdapterPosition(0)!!.itemView)

    /**
     * The first ImageButton among the toolbar's direct children is taken as the way into the own
     * profile.
     */
    private fun openOwnProfile(a: UserActivity) =
        tap(a.findViewById<Toolbar>(R.id.toolbar).let { t -> (0 until t.childCount).map { t.getChildAt(it) }.first { it is ImageButton } })

    /** The new-animal form, opened from the list's "+" row, filled and saved. */
    private fun createAnimal(a: UserActivity, name: String) {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // The "+" row is the last item, so its position is itemCount - 1; for a user with no
        // animals that is position 0.
        tap(list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView)
        // Fails before any field lookup if the tap did not open the form.
        assertTrue(a.screen is AnimalFormFragment)
        a.findViewById<EditText>(R.id.textInputEditTextHorseName).setText(name)
        tap(a.findViewById(R.id.textInputEditTextSpecies))
        // "Cat" is found by its text in the species dialog and its parent row is tapped.
        tap(findText(dialogView(), "Cat")!!.parent as View)
        tap(a.findViewById(R.id.textInputEditTextBirthdate))
        // Keeps the picker's preset date and confirms with the positive button.
        tap((ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        tap(a.findViewById(R.id.imageViewAnimalMainPhoto))
        answerPicker(a, picture())
        tap(a.findViewById(R.id.buttonSave))
    }

    /** The texts of the screen's list, scrolled to its end. */
    private fun toEnd(a: UserActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling makes the list lay out its last rows; texts only sees rows that are attached,
        // so rows scrolled away are absent from the result.
        list.scrollToPosition(list.adapter!!.itemCount - 1); idle()
        return texts(list)
    }

    /**
     * The fragment in the main container is the current screen; the tests check its type after
     * each navigation.
     */
    private val UserActivity.screen get() = supportFragmentManager.findFragmentById(R.id.framelayout_container)

    @Test
    fun myAnimalsPlusRowCreatesAnAnimalThatOpens() {
        newUser("ann@example.com", "Ann", "Lee")
        val a = startUser()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        createAnimal(a, "Bella")
        val animals = a.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, animals.adapter!!.itemCount)
        tap(animals.findViewHolderForAdapterPosition(0)!!.itemView)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(AnimalActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun dashboardShowsACareAddedThroughThePlusChipUntilReadAccessGoes() {
        // Accepting Max gives read and create access to cares, so the care chip opens the form.
        // After saving, the cares row holds two items and the today row one; once caresRead turns
        // false, they drop to one and zero.
        val me = newUser("ann@example.com", "Ann", "Lee")
        request(me, "x1", "Max")
        val a = startUser()
        openInbox(a)
        tap(findText(a.window.decorView, "Accept"))
        a.onBackPressed(); idle()
        plusChip(a, 2)
        assertTrue(a.screen is CareFormFragment)
        tap(a.findViewById(R.id.textInputEditTextType))
        chooseFirst()
        tap(a.findViewById(R.id.buttonSave))
        assertEquals(1, newsRow(a, 0).adapter!!.itemCount)
        assertEquals(2, newsRow(a, 2).adapter!!.itemCount)
        assertTrue("1" in texts(newsRow(a, 2)))
        tap(findText(a.window.decorView, "See all"))
        assertTrue(a.screen is CalendarFragment)
        a.onBackPressed(); idle()
        // Written straight to the user's animal node, a change the screen did not make itself, to
        // check that the dashboard follows later permission changes.
        db().getReference("users/$me/animals/x1/permissions/caresRead").setValue(false); idle()
        assertEquals(1, newsRow(a, 2).adapter!!.itemCount)
        assertEquals(0, newsRow(a, 0).adapter!!.itemCount)
    }

    @Test
    fun plusChipWithoutWriteAccessExplainsOrOffersTheUnlock() {
        // With no animal, the care chip only explains that one is needed; after an animal is
        // created, the training chip offers the unlock and the care form is not opened.
        newUser("ann@example.com", "Ann", "Lee")
        val a = startUser()
        plusChip(a, 2)
        assertTrue("Add an animal first." in texts(dialogView()))
        ShadowDialog.getLatestDialog().dismiss()
        createAnimal(a, "Bella")
        plusChip(a, 1)
        assertTrue("Unlock this animal" in texts(dialogView()))
        assertTrue(a.screen !is CareFormFragment)
    }

    @Test
    fun websiteTabOpensACustomTabAndHomeStaysSelected() {
        newUser("ann@example.com", "Ann", "Lee")
        val a = startUser()
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // Selecting tab 2 must start an ACTION_VIEW intent with the custom tabs session extra,
        // while the selection returns to tab 0.
        tabs.getTabAt(2)!!.select(); idle()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(0, tabs.selectedTabPosition)
    }

    @Test
    fun inboxBadgeCountsWaitingRequestsAndAnswersThem() {
        val me = newUser("ann@example.com", "Ann", "Lee")
        // Three requests, two of them waiting: the badge reads "2" and the inbox lists two rows,
        // x1 at position 0 and x2 at position 1.
        request(me, "x1", "Max"); request(me, "x2", "Rex"); request(me, "x3", "Old", status = "accepted")
        val a = startUser()
        assertEquals("2", badge(a))
        openInbox(a)
        val inbox = a.findViewById<RecyclerView>(R.id.recyclerViewShareRequest)
        assertEquals(2, inbox.adapter!!.itemCount)
        tap(inbox.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.textViewReject))
        assertEquals("rejected", valueAt("users/$me/requests/x2/status"))
        assertNull(valueAt("users/$me/animals/x2"))
        // Accepting copies the name and photo, "bob1" as ownerId and the permissions into the
        // user's animals; rejecting x2 writes only the status.
        tap(inbox.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.textViewAccept))
        assertEquals("accepted", valueAt("users/$me/requests/x1/status"))
        assertEquals(mapOf("name" to "Max", "mainPhoto" to ""), valueAt("users/$me/animals/x1/profile"))
        assertEquals("bob1", valueAt("users/$me/animals/x1/ownerId"))
        assertEquals(true, valueAt("users/$me/animals/x1/permissions/caresCreate"))
        a.onBackPressed(); idle()
        assertEquals("", badge(a))
        assertTrue("Max" in texts(a.findViewById(R.id.recyclerView)))
    }

    @Test
    fun ownProfileAndAnotherUsersProfileWithContactsAndPrivateNotes() {
        // Bob is created and signed out before Ann signs up, so Ann is the current user while
        // Bob's profile, with a mobile number, already exists.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret12"); idle(2)
        val bob = FirebaseAuth.getInstance().currentUser!!.uid
        db().getReference("users/$bob/profile").setValue(mapOf("email" to "bob@example.com", "firstName" to "Bob",
            "lastName" to "Martin", "mobile" to "0601020304")); idle(2)
        FirebaseAuth.getInstance().signOut()
        val me = newUser("ann@example.com", "Ann", "Lee")
        val a = startUser()
        openOwnProfile(a)
        assertTrue(a.screen is UserProfileFragment)
        assertTrue(texts(a.window.decorView).containsAll(listOf("Ann", "Lee", "ann@example.com")))
        assertTrue("Sign out" in toEnd(a))
        a.onBackPressed(); idle()
        FragmentNavigator.showUserProfile(a, bob); idle()
        assertTrue(texts(a.window.decorView).containsAll(listOf("Bob", "Martin")))
        tap(findText(a.window.decorView, "bob@example.com")!!.parent as View)
        // The e-mail row starts an intent that wraps the mail intent in EXTRA_INTENT, as a chooser
        // does.
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(toEnd(a).containsAll(listOf("0601020304", "Private notes")))
        tap(findText(a.window.decorView, "0601020304")!!.parent as View)
        assertEquals("tel:0601020304", shadowOf(a).nextStartedActivity.data.toString())
        // The private note is stored under Bob's profile in misc, keyed by Ann's uid, and is shown
        // on the profile at once.
        tap(a.findViewById(R.id.imageViewEdit))
        (ShadowDialog.getLatestDialog() as MaterialDialog).inputEditText!!.setText("Good rider")
        tap((ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE))
        assertEquals("Good rider", valueAt("users/$bob/profile/misc/$me"))
        assertTrue("Good rider" in texts(a.window.decorView))
    }

    @Test
    fun editOwnProfileThenDeleteTheAccount() {
        // The city is saved under profile/city and the form returns to the profile; removing the
        // account after confirmation signs the user out and finishes the activity.
        val me = newUser("ann@example.com", "Ann", "Lee")
        val a = startUser()
        openOwnProfile(a)
        shadowOf(a).clickMenuItem(R.id.action_edit_profile); idle()
        assertTrue(a.screen is UserProfileFormFragment)
        a.findViewById<EditText>(R.id.textInputEditTextCity).setText("Lyon")
        tap(a.findViewById(R.id.buttonSave))
        assertEquals("Lyon", valueAt("users/$me/profile/city"))
        assertTrue(a.screen is UserProfileFragment)
        assertTrue(texts(a.window.decorView).any { "Lyon" in it })
        shadowOf(a).clickMenuItem(R.id.action_edit_profile); idle()
        tap(a.findViewById(R.id.buttonRemoveAccount))
        tap((ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(a.isFinishing)
    }

    @Test
    fun userSearchListsIndexedUsersButNotAdminsAndSetsTheWorker() {
        newUser("ann@example.com", "Ann", "Lee")
        // Three index entries: the query "BOB" matches the lower-case names "bob martin" and
        // "bobby martin", u2 is left out as an admin and Carl does not match, so only "Bob Martin"
        // remains.
        for ((id, first, admin) in listOf(Triple("u1", "Bob", false), Triple("u2", "Bobby", true), Triple("u3", "Carl", false)))
            db().getReference("usersIndex/$id").setValue(mapOf("id" to id, "firstName" to first, "lastName" to "Martin",
                "name" to "${first.lowercase()} martin", "admin" to admin))
        val a = startUser()
        FragmentNavigator.showWorkForm(a, "x1", "Max", "", WorkType.CARE, false); idle()
        tap(a.findViewById(R.id.textInputEditTextWorker))
        val search = ShadowDialog.getLatestDialog().findViewById<SearchView>(R.id.searchView)
        search.setQuery("BOB", false); idle()
        val results = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewSearch)
        assertEquals(listOf("Bob Martin"), texts(results))
        tap(results.getChildAt(0))
        assertEquals("Bob Martin", a.findViewById<EditText>(R.id.textInputEditTextWorker).text.toString())
    }

    @Test
    fun homeSavesTheNotificationToken() {
        // Starting the home screen must store the instance id token as a key under
        // notificationTokens, with the value true.
        val me = newUser("ann@example.com", "Ann", "Lee")
        startUser()
        assertEquals(true, valueAt("users/$me/profile/notificationTokens/${FirebaseInstanceId.getInstance().token}"))
    }
}
