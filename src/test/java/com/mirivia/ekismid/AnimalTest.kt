/*
 * Drives the animal screens end to end under Robolectric. The top-level helpers seed Realtime
 * Database records in the shapes the app writes, open screens by the path a user takes from the
 * home list, and replay taps, list scrolls, dialog choices and picker results. Each test then
 * checks rendered texts and the values left in the database or storage. Most actions are followed
 * by idle() before anything is read back. Several tests change the signed-in user with
 * FirebaseAuth partway through, so the order of sign-ins and screen openings within a test
 * matters.
 */
package com.mirivia.ekismid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.utilities.Helpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import android.widget.Switch
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import recycler.drag.helpers.DragSwipeCallback

/**
 * Every helper and test reads and writes through this default instance.
 */
fun db(): FirebaseDatabase = FirebaseDatabase.getInstance()

/** The records the animal form writes for its owner (animals/{id}/profile, users/{uid}/animals/{id}). */
fun addAnimal(uid: String, id: String, name: String, status: String = "regular", photo: String = "p.jpg") {
    // updateChildren merges these keys into animals/{id}/profile without clearing the others.
    // birthDate is fixed at 1500000000 seconds. The access map comes from Helpers.ownerPayload
    // with the fixed name Ann Lee, whatever uid is given. status defaults to regular, which the
    // premium test relies on.
    db().getReference("animals/$id/profile").updateChildren(mapOf("name" to name, "species" to "cheval", "birthDate" to 1500000000L,
        "mainPhoto" to photo, "status" to status, "access" to Helpers.ownerPayload(uid, "Ann", "Lee")))
    // The user's copy keeps only name, mainPhoto, species and status, plus ownerId. The edit and
    // create tests check this copy against the profile after a save.
    db().getReference("users/$uid/animals/$id").updateChildren(mapOf("profile" to mapOf("name" to name, "mainPhoto" to photo,
        "species" to "cheval", "status" to status), "ownerId" to uid))
}

/** Home screen → tap the animal's row → the AnimalActivity that UserActivity.openAnimal starts. */
fun openAnimal(name: String): AnimalActivity {
    // setup() drives the home screen through create, start and resume before its list is searched.
    val home = Robolectric.buildActivity(UserActivity::class.java).setup().get()
    idle()
    // findText returns null when the name is not on screen, so !! stops the test there. The click
    // goes to the text's parent rather than to the text view.
    val row = findText(home.window.decorView, name)!!
    (row.parent as View).performClick()
    // Robolectric records the started activity instead of launching it. The Intent the click
    // produced is taken from the application shadow and used to build AnimalActivity, carrying
    // whatever extras the app put in it.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    return Robolectric.buildActivity(AnimalActivity::class.java, intent).setup().get().also { idle() }
}

/**
 * Reads the tab labels from linearLayoutTabs. Tests compare them with lists such as Activity,
 * Profile, Relations, Report.
 */
fun tabs(activity: Activity) = texts(activity.findViewById(R.id.linearLayoutTabs))

/** A picture file, as the gallery would hand it to EasyImage. */
fun picture(): Uri = Uri.fromFile(File.createTempFile("pic", ".png").apply {
    // An 8 by 8 ARGB bitmap is written as PNG into a new temp file. use closes the stream before
    // the Uri is handed out, and the file is left in place after the test.
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
})

/** Answers the picker the app has just opened (EasyImage) with [uri]. */
fun answerPicker(activity: Activity, uri: Uri) {
    // Consumes the request the app has just made. If nothing was started for a result, this is
    // null and the next line throws, so call it right after the tap that opens the picker.
    val request = shadowOf(activity).nextStartedActivityForResult
    // receiveResult answers that request's intent with RESULT_OK and uri as its data.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    idle()
}

fun stored(path: String): Boolean {
    // getBytes caps the download at 1 shl 20 = 1048576 bytes. A missing object counts as not
    // stored, and so does one larger than 1 MiB.
    val task = FirebaseStorage.getInstance().reference.child(path).getBytes(1 shl 20)
    idle(); return task.isSuccessful
}

private fun chooseInDialog(item: String) {
    // The latest dialog must be a MaterialDialog, or the cast throws.
    val list = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
    // The list is measured and laid out by hand in a 1000 by 4000 pixel box so that its rows exist
    // as children. An item whose row falls below that height is not found, and first throws.
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, item) != null }.performClick()
    idle()
}

/** Taps [text] as a finger would: the tap goes to the nearest view that takes clicks. */
fun click(activity: Activity, text: String) {
    // findText must find the text, or !! fails the test.
    var view = findText(activity.window.decorView, text)!!
    // Climbs from the text to the first ancestor with a click listener, so a label inside a
    // clickable container is clicked through the container. At the root, whose parent is not a
    // View, the loop stops and clicks the root itself.
    while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
    view.performClick()
    idle()
}

/** Scrolls the screen's list to its end, as a user would to reach the last row, and taps [text]. */
fun clickLastRow(activity: Activity, text: String) {
    // Collects every RecyclerView under v depth first, including lists nested inside other lists.
    fun lists(v: View): List<RecyclerView> = if (v is RecyclerView) listOf(v) else if (v is android.view.ViewGroup)
        (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
    // Each shown list is scrolled to its last position so that the row holding the text is bound
    // and findText can reach it. Each list needs an adapter, or !! throws.
    lists(activity.findViewById(R.id.framelayout_container)).filter { it.isShown }.forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
    idle()
    click(activity, text)
}

/**
 * Unlike click, this taps the found text view itself and does not climb to a clickable parent.
 */
fun clickInDialog(text: String) { findText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick(); idle() }

/** A user's entry for an animal shared with them (ShareManager.handleShareRequest), and their sharing on the animal. */
fun shareAnimal(ownerId: String, uid: String, id: String, name: String, user: String, vararg rights: Boolean) {
    // Names are paired with rights in this order, and zip stops at the shorter list. Three
    // booleans set only profileEdit, trainingsCreate and trainingsRead, and none leaves an empty
    // map.
    val permissions = listOf("profileEdit", "trainingsCreate", "trainingsRead", "caresCreate", "caresRead").zip(rights.toList()).toMap()
    db().getReference("users/$uid/animals/$id").updateChildren(mapOf("profile" to mapOf("name" to name, "mainPhoto" to ""),
        "ownerId" to ownerId, "permissions" to permissions))
    // The display name is split at its first space: Carl Day gives firstName Carl and lastName
    // Day. A name with no space gives the whole name for both, since substringAfter returns the
    // original string when the delimiter is missing.
    db().getReference("animals/$id/profile/access/sharings/$uid").setValue(mapOf("profile" to mapOf("firstName" to user.substringBefore(' '),
        "lastName" to user.substringAfter(' ')), "permissions" to permissions))
}

/** Entries of the user index, which a server keeps. */
fun indexUsers(vararg users: Pair<String, String>) = users.forEach { (uid, name) ->
    db().getReference("usersIndex/$uid").setValue(mapOf("id" to uid, "firstName" to name.substringBefore(' '),
        "lastName" to name.substringAfter(' '), "name" to name.lowercase()))
}

/** Searches [query] in the user search dialog on screen and picks [name]. */
fun searchAndPick(activity: AnimalActivity, query: String, name: String) {
    // The member dialog is found by its fragment tag. The cast and dialog!! throw if it is not
    // showing.
    val dialog = (activity.supportFragmentManager.findFragmentByTag("EkismMemberDialogFragment") as DialogFragment).dialog!!
    // The query is typed without submitting. indexUsers stores name lowercased, and the tests type
    // lowercase prefixes such as bob and car.
    dialog.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
    idle()
    // The picked name is clicked as the text view itself.
    findText(dialog.window!!.decorView, name)!!.performClick()
    idle()
}

/**
 * GregorianCalendar counts months from 0, hence month - 1. The time is 10:00 in the default time
 * zone, and the result is in seconds, the unit optDate reads. seconds(2024, 3, 5) is 5 March 2024
 * at 10:00.
 */
fun seconds(year: Int, month: Int, day: Int) = java.util.GregorianCalendar(year, month - 1, day, 10, 0).timeInMillis / 1000

@RunWith(AppTestRunner::class)
class AnimalTest {
    @Test
    fun sharingListRequestEditRevokeAndTheRequestThatArrives() {
        val bob = signUp("bob@example.com", "Bob", "Ray")
        val carl = signUp("carl@example.com", "Carl", "Day")
        val ann = signUp("ann@example.com", "Ann", "Lee")
        indexUsers(bob to "Bob Ray", carl to "Carl Day")
        addAnimal(ann, "a1", "Tornado", "unlocked")
        // Carl gets all five rights, which places him under the All rights heading.
        shareAnimal(ann, carl, "a1", "Tornado", "Carl Day", true, true, true, true, true)
        val animal = openAnimal("Tornado")
        shadowOf(animal).clickMenuItem(R.id.action_animal_sharing)
        idle()
        // Only the first three rows are compared here, because Bob's request is added below them
        // later.
        assertEquals(listOf("Members", "All rights", "Carl Day"), texts(animal.findViewById(R.id.recyclerViewShare)).take(3))
        click(animal, "Add a member")
        searchAndPick(animal, "bob", "Bob Ray")
        // A member picked from search has no sharing yet, so the remove control stays hidden.
        assertEquals(View.GONE, animal.findViewById<View>(R.id.textViewRemoveShare).visibility)
        animal.findViewById<Switch>(R.id.switchTrainingsRead).isChecked = false
        // Turning trainings read off also unchecks and disables trainings create, checked here as
        // isChecked and isEnabled.
        assertEquals(listOf(false, false), animal.findViewById<Switch>(R.id.switchTrainingsCreate).run { listOf(isChecked, isEnabled) })
        click(animal, "Save")
        // Saving a new member writes a request, not a sharing. The two training rights are false,
        // and the other three keep their default of true.
        assertEquals(mapOf("profileEdit" to true, "trainingsCreate" to false, "trainingsRead" to false, "caresCreate" to true, "caresRead" to true),
            valueAt("animals/a1/profile/access/requests/$bob/permissions"))
        // Bob now shows under Pending requests with Custom rights, since not all five rights are
        // on.
        assertEquals(listOf("Members", "All rights", "Carl Day", "Pending requests", "Custom rights", "Bob Ray"),
            texts(animal.findViewById(R.id.recyclerViewShare)))
        click(animal, "Carl Day")
        animal.findViewById<Switch>(R.id.switchProfilEdit).isChecked = false
        click(animal, "Save")
        // Editing an existing sharing rewrites Carl's permissions with profileEdit set to false.
        assertEquals(false, valueAt("animals/a1/profile/access/sharings/$carl/permissions/profileEdit"))
        click(animal, "Carl Day")
        click(animal, "Revoke sharing")
        // Revoking removes Carl's whole sharing entry, not just its permissions.
        assertEquals(null, valueAt("animals/a1/profile/access/sharings/$carl"))

        // The server hands the request to Bob; he sees it in his requests and accepts it.
        db().getReference("users/$bob/requests/a1").setValue(mapOf("status" to "waiting",
            "permissions" to valueAt("animals/a1/profile/access/requests/$bob/permissions"),
            "profile" to mapOf("name" to "Tornado", "mainPhoto" to "p.jpg", "access" to valueAt("animals/a1/profile/access"))))
        // From here the test acts as Bob. Accounts are signed in again with the password secret1.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret1")
        val home = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        idle()
        (home.findViewById<View>(R.id.imageViewRequest).parent as View).performClick()
        idle()
        // Bob's requests view lists the animal under the name carried in the request's profile.
        assertNotNull(findText(home.window.decorView, "Tornado"))
        // Ann signs back in and the AnimalActivity opened earlier is reused, so its share list
        // still holds Bob's request.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        click(animal, "Bob Ray")
        click(animal, "Cancel request")
        // Cancelling removes the whole request node for Bob.
        assertEquals(null, valueAt("animals/a1/profile/access/requests/$bob"))
    }

    @Test
    fun reportSumsPastWorksByYearAndMonth() {
        val ann = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(ann, "a1", "Tornado")
        val works = db().getReference("animals/a1")
        // t1 and t2 both fall in March 2024: 30 + 20.5 gives $50.50, and 60 + 45 minutes gives 1h
        // 45min.
        works.child("trainings/t1").setValue(mapOf("startTimestamp" to seconds(2024, 3, 5), "price" to 30L, "duration" to 60L, "type" to "dressage"))
        // t2 stores its price as a Double, next to the Long prices of the other works.
        works.child("trainings/t2").setValue(mapOf("startTimestamp" to seconds(2024, 3, 20), "price" to 20.5, "duration" to 45L, "type" to "dressage"))
        works.child("trainings/t3").setValue(mapOf("startTimestamp" to seconds(2025, 1, 8), "price" to 10L, "duration" to 30L, "type" to "dressage"))
        // t4 starts three days ahead (86400 * 3 seconds), and its 99 never appears in the expected
        // texts, so future works are left out.
        works.child("trainings/t4").setValue(mapOf("startTimestamp" to System.currentTimeMillis() / 1000 + 86400 * 3, "price" to 99L, "duration" to 99L))
        works.child("cares/c1").setValue(mapOf("startTimestamp" to seconds(2024, 3, 9), "price" to 40L, "type" to "vaccin"))
        // c2 falls in November 2024. Its recall in January 2025 adds nothing to January, whose
        // care total stays $0.00.
        works.child("cares/c2").setValue(mapOf("startTimestamp" to seconds(2024, 11, 9), "price" to 15L, "type" to "vaccin", "recallTimestamp" to seconds(2025, 1, 20)))
        val animal = openAnimal("Tornado")
        click(animal, "Report")
        // Years and months run newest first, and each row reads price, duration, then care price.
        // 2024 totals 50.50 from trainings and 40 + 15 = 55.00 from cares.
        assertEquals(listOf("2025", "$10.00", "30min", "$0.00", "January 2025", "$10.00", "30min", "$0.00",
            "2024", "$50.50", "1h 45min", "$55.00", "November 2024", "$0.00", "0min", "$15.00", "March 2024", "$50.50", "1h 45min", "$40.00"),
            texts(animal.findViewById(R.id.recyclerView)))
    }

    @Test
    fun premiumUnlockIsUnpaidUntilTheTestPaysAndOnlyUnlocksARegularAnimal() {
        val ann = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(ann, "a1", "Tornado")
        val animal = openAnimal("Tornado")
        val status = db().getReference("animals/a1/profile/status")
        fun buy() { shadowOf(animal).clickMenuItem(R.id.action_animal_sharing); idle(); clickInDialog("Buy now") }
        shadowOf(animal).clickMenuItem(R.id.action_animal_sharing)
        idle()
        // Opening sharing on a regular animal shows the unlock offer with its price instead of the
        // share list.
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "Unlock every feature for Tornado for €4.99."))
        clickInDialog("Buy now")
        // With no paid purchase, the status stays regular.
        assertEquals("regular", valueAt("animals/a1/profile/status"))
        // Paid while the animal is no longer regular: nothing is written and the purchase stays owned...
        status.removeValue()
        // BillingClient.nextPurchaseState is set before the buy so that the purchase reports
        // PURCHASED.
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        buy()
        assertEquals(null, valueAt("animals/a1/profile/status"))
        // ...until the next try on the regular animal finds it owned and spends it.
        status.setValue("regular")
        buy()
        assertEquals("unlocked", valueAt("animals/a1/profile/status"))
        // After the unlock, the latest dialog confirms it by the animal's name.
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "Tornado is now unlocked."))
    }

    @Test
    fun accessLevelsFollowOwnershipPermissionsAndStatus() {
        val ann = signUp("ann@example.com", "Ann", "Lee")
        val rights = listOf("profileEdit", "trainingsCreate", "trainingsRead", "caresCreate", "caresRead")
        // filterValues drops a null status. With no booleans, the empty permissions map turns into
        // null through ifEmpty and is dropped too, so sharedBare and the owned entries have no
        // permissions key.
        fun entry(id: String, owner: String, status: String?, vararg permissions: Boolean) = db().getReference("users/$ann/animals/$id")
            .setValue(mapOf("ownerId" to owner, "profile" to mapOf("name" to id, "status" to status).filterValues { it != null },
                "permissions" to rights.zip(permissions.toList()).toMap().ifEmpty { null }).filterValues { it != null })
        entry("regular", ann, "regular")
        entry("unlocked", ann, "unlocked")
        entry("legacy", ann, null)
        // The booleans follow rights: profileEdit true, trainingsCreate false, trainingsRead true,
        // caresCreate true, caresRead false.
        entry("sharedUnlocked", "bob", "unlocked", true, false, true, true, false)
        entry("sharedRegular", "bob", "regular", true, true, true, true, true)
        entry("sharedBare", "bob", "unlocked")
        val home = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        idle()
        // VISIBILITY, OWNER, PROFILE_WRITE, CARES_READ, CARES_WRITE, TRAINING_READ, TRAINING_WRITE, ANIMAL_SHARE
        val expected = mapOf("regular" to "YYYYNYNN", "unlocked" to "YYYYYYYY", "legacy" to "YYYYYYYY",
            "sharedUnlocked" to "YNYNYYNN", "sharedRegular" to "YNYYNYNN", "sharedBare" to "YNNNNNNN")
        // Each letter is matchesFilter for one AccessLevel, in values() order. sharedUnlocked
        // gives YNYNYYNN: not owner, profile write from profileEdit, cares read off, cares write
        // from caresCreate, training read on, training write off, no share. sharedRegular has
        // every right, yet its cares and training writes stay N, as for the owned regular animal.
        // legacy, with no status, matches unlocked, and sharedBare keeps only visibility.
        assertEquals(expected, expected.mapValues { (id, _) ->
            UserAnimalsAccess.Companion.AccessLevel.values().joinToString("") { if (home.matchesFilter(id, it)) "Y" else "N" } })
    }

    @Test
    fun relationsEditorAddsRemovesReordersAndSaves() {
        val bob = signUp("bob@example.com", "Bob", "Ray")
        val carl = signUp("carl@example.com", "Carl", "Day")
        val ann = signUp("ann@example.com", "Ann", "Lee")
        indexUsers(bob to "Bob Ray", carl to "Carl Day")
        addAnimal(ann, "a1", "Tornado")
        val animal = openAnimal("Tornado")
        click(animal, "Relations")
        shadowOf(animal).clickMenuItem(R.id.action_edit_profile)
        idle()
        val list = animal.findViewById<RecyclerView>(R.id.recyclerView)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!
        for ((query, name) in listOf("bob" to "Bob Ray", "car" to "Carl Day")) {
            // Row 0 is the Farriers heading, and its add icon opens the member search. Each pick
            // lands right under the heading, so Carl, picked second, comes before Bob.
            row(0).itemView.findViewById<View>(R.id.imageView_add).performClick()
            idle()
            searchAndPick(animal, query, name)
        }
        assertEquals(listOf("Farriers", "Carl Day", "Bob Ray", "Osteopaths"), texts(list).take(4))
        // Row 1 is Carl Day, so this removes him.
        row(1).itemView.findViewById<View>(R.id.imageView_remove).performClick()
        idle()
        // A DragSwipeCallback built here moves row 1 (Bob) onto row 2 (Osteopaths), as a drag
        // would, which puts Bob under Osteopaths.
        DragSwipeCallback().onMove(list, row(1), row(2))
        idle()
        assertEquals(listOf("Farriers", "Osteopaths", "Bob Ray"), texts(list).take(3))
        click(animal, "Save")
        // After saving, the farriers node is gone and Bob is stored under osteopathe with his
        // first and last name.
        assertEquals(listOf(null, mapOf("firstName" to "Bob", "lastName" to "Ray")),
            listOf(valueAt("animals/a1/profile/access/marechal"), valueAt("animals/a1/profile/access/osteopathe/$bob/profile")))
        // The owner entry survives the save.
        assertNotNull(valueAt("animals/a1/profile/access/owner/$ann"))
        // Back in view mode, the list reads Osteopath followed by Bob Ray.
        assertEquals(listOf("Osteopath", "Bob Ray"), texts(animal.findViewById(R.id.recyclerView)).take(2))
    }

    @Test
    fun invitePeopleOpensTheShareChooser() {
        val ann = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(ann, "a1", "Tornado")
        val app = RuntimeEnvironment.getApplication()
        val messages = android.content.ComponentName("org.example.messages", "org.example.messages.Send")
        // One activity is registered for text/plain SEND. The test expects the app's send intent
        // to name it as its component.
        shadowOf(app.packageManager).addActivityIfNotPresent(messages)
        shadowOf(app.packageManager).addIntentFilterForActivity(messages, android.content.IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        val animal = openAnimal("Tornado")
        click(animal, "Relations")
        clickLastRow(animal, "Invite people")
        // The app starts a chooser that wraps the send intent in EXTRA_INTENT.
        val chooser = shadowOf(animal).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Invitation", messages), listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.component))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Join me to follow this animal."))
    }

    @Test
    fun editAnimalFromTheProfileTab() {
        val uid = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(uid, "a1", "Tornado")
        // birthDate is set to two months ago, in seconds, which gives the age text 2 months.
        db().getReference("animals/a1/profile/birthDate").setValue(java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, -2) }.timeInMillis / 1000)
        val animal = openAnimal("Tornado")
        click(animal, "Profile")
        assertTrue(texts(animal.window.decorView).any { it.startsWith("2 months (") }) // a foal born two months ago
        shadowOf(animal).clickMenuItem(R.id.action_edit_profile)
        idle()
        val name = animal.findViewById<EditText>(R.id.textInputEditTextHorseName)
        assertEquals("Tornado", name.text.toString())
        name.setText("Storm")
        // A size of 0 is entered and saved as no size, so profile/size reads null afterwards.
        animal.findViewById<EditText>(R.id.textInputEditTextSize).setText("0")
        animal.findViewById<View>(R.id.buttonSave).performClick()
        idle()
        // The save renames both the profile and the user's copy, and leaves status regular in
        // both.
        assertEquals(listOf("Storm", null, "regular", "Storm", "regular"), listOf(valueAt("animals/a1/profile/name"), valueAt("animals/a1/profile/size"),
            valueAt("animals/a1/profile/status"), valueAt("users/$uid/animals/a1/profile/name"), valueAt("users/$uid/animals/a1/profile/status")))
        // The toolbar title follows the new name.
        assertEquals("Storm", animal.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title)
    }

    @Test
    fun ownerDeletesTheAnimalAndASharerLeavesIt() {
        val bob = signUp("bob@example.com", "Bob", "Ray")
        val ann = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(ann, "a1", "Tornado")
        shareAnimal(ann, bob, "a1", "Tornado", "Bob Ray", true, true, true, true, true)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret1")
        var animal = openAnimal("Tornado")
        // As a sharer, Bob sees only the Activity and Profile tabs.
        assertEquals(listOf("Activity", "Profile"), tabs(animal))
        click(animal, "Profile")
        // addAnimal stored species cheval, which the profile shows as Horse.
        assertNotNull(findText(animal.window.decorView, "Horse"))
        clickLastRow(animal, "Remove this shared animal")
        clickInDialog("Delete")
        // Leaving removes only Bob's sharing and his user entry, and the animal itself stays.
        assertEquals(listOf(null, null), listOf(valueAt("animals/a1/profile/access/sharings/$bob"), valueAt("users/$bob/animals/a1")))
        assertEquals("Tornado", valueAt("animals/a1/profile/name"))
        // After leaving, the app starts UserActivity.
        assertEquals(UserActivity::class.java.name, shadowOf(animal).nextStartedActivity.component!!.className)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        animal = openAnimal("Tornado")
        click(animal, "Profile")
        clickLastRow(animal, "Delete the animal")
        clickInDialog("Delete")
        // Deleting as owner removes the whole animal node and Ann's entry, and the screen
        // finishes.
        assertEquals(listOf(null, null), listOf(valueAt("animals/a1"), valueAt("users/$ann/animals/a1")))
        assertTrue(animal.isFinishing)
    }

    @Test
    fun createAnimalThroughTheForm() {
        val uid = signUp("ann@example.com", "Ann", "Lee")
        val home = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        idle()
        (home.findViewById<View>(R.id.imageView_horse_plus).parent as View).performClick()
        idle()
        val form = home.findViewById<View>(R.id.framelayout_container)
        val name = form.findViewById<EditText>(R.id.textInputEditTextHorseName)
        // Saving an empty form flags the name field and opens a dialog about the profile picture.
        form.findViewById<View>(R.id.buttonSave).performClick()
        idle()
        assertNotNull(name.error)
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "profile picture"))
        ShadowDialog.getLatestDialog().dismiss()
        name.setText("Tornado")
        form.findViewById<View>(R.id.textInputEditTextSpecies).performClick()
        // Choosing Horse is stored as species cheval.
        chooseInDialog("Horse")
        // DatePickerDialog months start at 0, so updateDate(2015, 3, 2) picks 2 April 2015.
        form.findViewById<View>(R.id.textInputEditTextBirthdate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2015, 3, 2); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        // The comma decimal 450,5 is saved as 450.5.
        form.findViewById<EditText>(R.id.textInputEditTextWeight).setText("450,5")
        // Blank lines and the trailing space are dropped, so the food list is stored as hay, oats.
        form.findViewById<EditText>(R.id.textInputEditTextFood).setText("hay\n\noats ")
        // An invalid YouTube link blocks the save with a field error until it is cleared.
        form.findViewById<EditText>(R.id.textInputEditTextYoutubeUrl).setText("not a url")
        form.findViewById<View>(R.id.imageViewAnimalMainPhoto).performClick()
        answerPicker(home, picture())
        val album = form.findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos)
        // Album position 0 opens the picker for an album photo, which is answered with a second
        // picture.
        album.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        answerPicker(home, picture())
        form.findViewById<View>(R.id.buttonSave).performClick()
        idle()
        assertNotNull(form.findViewById<EditText>(R.id.textInputEditTextYoutubeUrl).error)
        ShadowDialog.getLatestDialog().dismiss()
        form.findViewById<EditText>(R.id.textInputEditTextYoutubeUrl).setText("")
        form.findViewById<View>(R.id.buttonSave).performClick()
        idle()
        // The form generated the animal id, and single() requires exactly one animal under the
        // user.
        val id = (valueAt("users/$uid/animals") as Map<*, *>).keys.single()
        val profile = valueAt("animals/$id/profile") as Map<*, *>
        assertEquals(listOf("Tornado", "cheval", 450.5, listOf("hay", "oats"), "regular"),
            listOf(profile["name"], profile["species"], profile["weight"], profile["food"], profile["status"]))
        assertEquals(mapOf("Ann" to "Lee"), (profile["access"] as Map<*, *>)["owner"].let { ((it as Map<*, *>)[uid] as Map<*, *>)["profile"] as Map<*, *> }.let { mapOf(it["firstName"] to it["lastName"]) })
        assertEquals(mapOf("name" to "Tornado", "mainPhoto" to profile["mainPhoto"], "species" to "cheval", "status" to "regular"), valueAt("users/$uid/animals/$id/profile"))
        // Both the main photo and the single album photo must exist in storage under the new id.
        assertTrue(stored("animals/$id/${profile["mainPhoto"]}") && stored("animals/$id/${(profile["photoNames"] as List<*>).single()}"))
    }

    @Test
    fun animalScreenShowsNamePhotoLiveAndFinishesWhenDeleted() {
        val uid = signUp("ann@example.com", "Ann", "Lee")
        addAnimal(uid, "a1", "Tornado")
        // The upload goes to p.jpg, the mainPhoto that addAnimal writes by default, so the toolbar
        // image has a file to load.
        FirebaseStorage.getInstance().reference.child("animals/a1/p.jpg").putFile(picture())
        val animal = openAnimal("Tornado")
        val toolbar = animal.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        assertEquals("Tornado", toolbar.title)
        assertNotNull(animal.findViewById<ImageView>(R.id.imageViewToolbar).drawable)
        // The owner of a regular animal sees four tabs.
        assertEquals(listOf("Activity", "Profile", "Relations", "Report"), tabs(animal))
        // A rename in the database reaches the open screen without reopening it.
        db().getReference("animals/a1/profile/name").setValue("Storm")
        idle()
        assertEquals("Storm", toolbar.title)
        // Removing the animal node makes the open screen finish.
        db().getReference("animals/a1").removeValue()
        idle()
        assertTrue(animal.isFinishing)
    }
}
