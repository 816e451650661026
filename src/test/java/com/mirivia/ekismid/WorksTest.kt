/*
 * Exercises the works of the home screen (cares and trainings) through their schedule, details,
 * forms, photos, reminders, recurrence, push messages and two-user sharing. The top-level helpers
 * seed data the way the app saves it: care() and training() call the forms' view models, and
 * owner() creates a user with the horse a1. Other helpers then drive the UI as a finger would:
 * tap, pick, pickDate and searchWorker. Dates come from at(days, hour), relative to the current
 * day, so the expected values follow the run date. The tall screen qualifier on the class gives
 * long screens room to lay out many rows at once.
 */
package com.mirivia.ekismid

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingClient
import com.mirivia.ekismid.auth.AuthActivity
import com.google.firebase.auth.FirebaseAuth
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.storage.FirebaseStorage
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.care.CareFormViewModel
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.Care.Companion.CareType
import com.mirivia.ekismid.model.Care.Companion.ReminderDelay
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.Training.Periodicity
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.training.form.TrainingFormViewModel
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.work.entry.photo.PhotoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Lists a view and all its descendants depth-first, each parent before its children. For example,
 * a group holding a and b, where b holds c, gives [group, a, b, c].
 */
private fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Taps [view] as a finger would: the nearest view that handles clicks gets it. */
private fun tap(view: View) { generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick(); idle() }

/**
 * The latest dialog; callers cast it to the type they expect, so a different dialog on top fails
 * with a ClassCastException.
 */
private fun dialog() = ShadowDialog.getLatestDialog()

/** Picks [item] in the list dialog on screen. */
private fun pick(item: String) = tap(findText((dialog() as MaterialDialog).recyclerView.also { it.measure(0, 0); it.layout(0, 0, 1000, 3000) }, item)!!)

/**
 * Presses the positive button of the confirmation dialog, then idle() runs before the caller
 * checks the result.
 */
private fun confirm() { (dialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick(); idle() }

/**
 * Copies only year, month and day from the date into the picker and presses OK, so the hour of the
 * date has no effect; both sides count months from 0, so the month is passed straight through.
 */
private fun pickDate(date: Date) = (dialog() as DatePickerDialog).run {
    val c = Calendar.getInstance().apply { time = date }
    updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle()
}

/** Chooses the worker in the user search dialog. */
private fun searchWorker(root: View, query: String, name: String) {
    // Tapping the worker field opens the user search dialog.
    tap(root.findViewById(R.id.textInputEditTextWorker))
    // Sets the query without submitting it; idle() then lets the list update for it.
    dialog().findViewById<SearchView>(R.id.searchView).setQuery(query, false); idle()
    // The !! fails the test when no row with that name is listed for the query.
    tap(findText(dialog().findViewById(R.id.recyclerViewSearch), name)!!)
}

/**
 * Returns today plus days, at hour:00:00.000 local time; at(2) is the day after tomorrow at 10:00.
 * Because every smaller field is zeroed, two calls with the same arguments give equal dates, which
 * the exact comparisons below rely on.
 */
private fun at(days: Int, hour: Int = 10): Date = Calendar.getInstance().apply {
    add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.time

/** A user with an unlocked horse "Tornado" (a1), listed in the user search. */
private fun owner(status: String = "unlocked"): String = signUp("ann@example.com", "Ann", "Lee").also {
    // The status decides whether the horse is locked; the default unlocked allows edits and
    // deletes.
    addAnimal(it, "a1", "Tornado", status)
    // The index entry that makes Ann Lee appear as a row in the worker search dialog.
    db().getReference("usersIndex/$it").setValue(mapOf("id" to it, "firstName" to "Ann", "lastName" to "Lee", "name" to "ann lee"))
}

/** Cares and trainings written as their forms write them. */
private fun care(uid: String, id: String, date: Date, recall: Date? = null, delay: ReminderDelay? = null, worker: String = uid,
                 photos: List<PhotoSource> = emptyList(), animal: String = "a1") = CareFormViewModel().saveCare(uid, true, animal,
    "Tornado", id, db(), FirebaseStorage.getInstance(), date, CareType.VACCIN, null, 40.0, UserProfile(worker, "Ann", "Lee"), null,
    recall, delay, null, photos)

/**
 * Always saves a dressage training; the final 45 is what shows as the 45min duration on the
 * training's details screen.
 */
private fun training(uid: String, id: String, date: Date, periodicity: Periodicity = Periodicity.NONE, end: Date? = null) =
    TrainingFormViewModel().saveTraining(uid, true, "a1", "Tornado", id, db(), date, Training.TrainingType.DRESSAGE, periodicity,
        null, 30.0, end, null, null, null, 45)

/** The home screen's controller, to pause, resume or rotate it as a user does. */
private fun screen(intent: Intent? = null) = Robolectric.buildActivity(UserActivity::class.java, intent).setup().also { idle() }

/**
 * Builds, sets up and returns a new home screen.
 */
private fun home(): UserActivity = screen().get()

/** The day chips of the news row [row] (0 trainings, 1 cares); the first is "+". */
private fun chips(root: View, row: Int) = views(root).filter { it.id == R.id.imageView_day_plus }[row].let { plus ->
    generateSequence(plus) { it.parent as? View }.first { it.parent is RecyclerView }.let { item -> (item.parent as RecyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } } }
}

/**
 * Writes a 20×20 JPEG to one fixed cache path, so each call overwrites the previous file.
 */
private fun jpeg(): File = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply {
    outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/**
 * The toolbar's edit item; its visibility tells whether editing is offered on the current screen.
 */
private fun menuItem(activity: Activity) = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_profile)

/** Registers through the app's e-mail form and profile step, as a new user does; returns the uid. */
private fun register(email: String, first: String, last: String): String {
    // Signs out first so that AuthActivity shows the sign-in choices instead of the profile step.
    FirebaseAuth.getInstance().signOut()
    // AuthActivity is built directly, not through the launcher flow.
    val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get().also { idle() }
    click(auth, "Sign in with email"); click(auth, "No account yet? Register")
    auth.findViewById<EditText>(R.id.textInputEditTextEmail).setText(email)
    auth.findViewById<EditText>(R.id.textInputEditTextPassword).setText("secret1")
    click(auth, "Register")
    auth.findViewById<EditText>(R.id.textInputEditTextFirstname).setText(first)
    auth.findViewById<EditText>(R.id.textInputEditTextLastname).setText(last)
    click(auth, "Save")
    // The newly registered user stays signed in, so a second call switches the session to the
    // second user.
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/**
 * The tall screen qualifier gives long screens room to lay out many rows at once.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class WorksTest {
    @Test
    fun scheduleShowsWorksUnderYearMonthDayHeadersByTypeSideAndDay() {
        val uid = owner()
        // A weekly training from midnight a week ago until at(3) falls on at(-7, 0) and today at
        // midnight. The next week's date is past the end, so the schedule shows it under a Today
        // header.
        training(uid, "t1", at(-7, 0), Periodicity.WEEK, at(3))
        // Two vaccines on the same day appear as two rows under a single day header.
        care(uid, "c1", at(2)); care(uid, "c2", at(2, 15))
        val root = home().window.decorView
        tap(findText(root, "See all")!!)
        var shown = texts(root)
        listOf("Schedule", "Upcoming", "Past", Helpers.yearFormat.format(Date()), Helpers.monthYearFormat.format(Date()).capitalize(),
            "Today", "Dressage", "Vaccine", Helpers.dayMonthFormat.format(at(2)).capitalize()).forEach { assertTrue(it, it in shown) }
        // Exactly two Vaccine rows, one for each care.
        assertEquals(2, shown.count { it == "Vaccine" })
        tap(findText(root, "Past")!!)
        shown = texts(root)
        assertTrue(Helpers.dayMonthFormat.format(at(-7)).capitalize() in shown)
        // The Past tab holds only last week's training and no care.
        assertEquals(listOf(1, 0), listOf(shown.count { it == "Dressage" }, shown.count { it == "Vaccine" }))
        // Climbs from the text to the row, which is the ancestor whose parent is the list.
        val row = generateSequence(findText(root, "Dressage")!!) { it.parent as? View }.first { it.parent is RecyclerView }
        assertNull(row.findViewById<android.widget.ImageView>(R.id.imageViewWorkIcon).drawable)
        // Rows tint icons, but the shared drawable itself must come back with no color filter.
        assertNull(root.context.getDrawable(R.drawable.work_icon_care)!!.colorFilter) // the report's icon stays untinted
        // Back is sent to the activity that owns the container, to leave the schedule.
        root.findViewById<View>(R.id.framelayout_container).let { (it.context as Activity).onBackPressed() }; idle()
        // Taps the first cares chip whose texts include 2, which opens that day's cares.
        tap(chips(root, 1).first { findText(it, "2") != null })
        shown = texts(root)
        // In this view the calendar's tab bar is gone.
        assertEquals(View.GONE, root.findViewById<View>(R.id.linearLayoutCustomTabCalendar).visibility)
        // Both vaccines of that day are listed, and no dressage row.
        assertEquals(listOf(2, 0), listOf(shown.count { it == "Vaccine" }, shown.count { it == "Dressage" }))
    }

    @Test
    fun careDetailsFromHomeEditOpensFormAndDeleteRemovesIt() {
        val uid = owner()
        // The recall date at(40) appears on the details screen in the full date format.
        care(uid, "c1", at(1), recall = at(40))
        val screen = screen()
        val home = screen.get()
        val root = home.window.decorView
        // In chips(), index 0 is always the + chip, so index 1 is the first day that has works.
        tap(chips(root, 1)[1])
        val shown = texts(root)
        listOf("Details", "Tornado", "Vaccine", "Ann Lee", Helpers.fullDateFormat.format(at(40))).forEach { assertTrue(it, it in shown) }
        assertTrue(menuItem(home).isVisible)
        // A pause and resume must not lose the edit item.
        screen.pause().resume(); idle() // the user switches apps and comes back
        assertTrue(menuItem(home).isVisible)
        shadowOf(home).clickMenuItem(R.id.action_edit_profile); idle()
        assertTrue(texts(root).containsAll(listOf("Care of Tornado", "Vaccine", "Ann Lee", "40")))
        // Back returns from the form to the details, where the delete button is shown.
        home.onBackPressed(); idle()
        tap(findText(root, "Delete the care")!!)
        confirm()
        // Deleting removes the care both under the animal and in the user's own copy.
        assertEquals(listOf(null, null), listOf(valueAt("animals/a1/cares/c1"), valueAt("users/$uid/cares/c1")))
        // After deleting, the screen shows the animal's name again.
        assertTrue("Tornado" in texts(root))
    }

    @Test
    fun trainingDetailsFromAnimalScreenEditOpensFormAndDeleteRemovesIt() {
        val uid = owner()
        training(uid, "t1", at(0, 12))
        val animal = openAnimal("Tornado")
        val root = animal.window.decorView
        tap(findText(root, "Dressage")!!)
        val title = animal.findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        // On the animal screen the title shows in the collapsing toolbar rather than in the page
        // texts.
        assertEquals("Details", title.title)
        assertTrue(texts(root).containsAll(listOf("Tornado", "Dressage", "Duration", "45min")))
        shadowOf(animal).clickMenuItem(R.id.action_edit_profile); idle()
        assertEquals("Training of Tornado", title.title)
        assertTrue(texts(root).containsAll(listOf("Dressage", "Save")))
        animal.onBackPressed(); idle()
        tap(findText(root, "Delete the training")!!)
        confirm()
        // The training is removed both under the animal and in the user's copy.
        assertEquals(listOf(null, null), listOf(valueAt("animals/a1/trainings/t1"), valueAt("users/$uid/trainings/t1")))
    }

    @Test
    fun editOnLockedAnimalOffersPremiumAndOnSharedAnimalSaysNotAllowed() {
        // The horse is locked (status regular).
        val uid = owner("regular")
        care(uid, "c1", at(1))
        // a2 belongs to bob and grants only caresRead, so its cares can be seen but not edited.
        db().getReference("users/$uid/animals/a2").setValue(mapOf("ownerId" to "bob", "permissions" to mapOf("caresRead" to true),
            "profile" to mapOf("name" to "Rex", "species" to "cheval", "status" to "unlocked")))
        care(uid, "c2", at(2), animal = "a2")
        val home = home()
        val root = home.window.decorView
        tap(chips(root, 1)[1])
        // On the locked animal the edit item is hidden and no delete button is shown.
        assertFalse(menuItem(home).isVisible)
        assertTrue(findText(root, "Delete the care") == null)
        // Clicking the hidden item anyway opens the premium offer instead of the form.
        shadowOf(home).clickMenuItem(R.id.action_edit_profile); idle()
        assertEquals(home.getString(R.string.animal_premium_ask_title), (dialog() as MaterialDialog).titleView.text)
        dialog().dismiss(); home.onBackPressed(); idle()
        // chips[2] is the next day, which holds the care on the shared animal.
        tap(chips(root, 1)[2])
        shadowOf(home).clickMenuItem(R.id.action_edit_profile); idle()
        assertEquals(home.getString(R.string.calendar_add_new_no_allowed_for_cares), (dialog() as MaterialDialog).contentView!!.text.toString())
    }

    @Test
    fun careFormCreatesThenEditsACare() {
        val uid = owner()
        val screen = screen()
        var root = screen.get().window.decorView
        tap(chips(root, 1)[0])
        tap(root.findViewById(R.id.textInputEditTextType)); pick("Vaccine")
        searchWorker(root, "ann", "Ann Lee")
        // The screen is rebuilt in the middle of the form; the type and worker chosen before must
        // survive, as the saved values show.
        screen.recreate(); idle() // the screen rotates
        val home = screen.get()
        root = home.window.decorView
        // A comma decimal is accepted and stored as 35.5.
        root.findViewById<EditText>(R.id.textInputEditTextPrice).setText("35,5")
        root.findViewById<Switch>(R.id.switchRecall).isChecked = true
        tap(root.findViewById(R.id.textInputEditTextRecall)); pickDate(at(30))
        root.findViewById<Switch>(R.id.switchNotificationAlert).isChecked = true
        tap(root.findViewById(R.id.textInputEditTextNotificationAlert)); pick("1 hour before")
        // The first cell of the album opens the photo picker.
        tap(root.findViewById<RecyclerView>(R.id.recyclerViewAlbumPhotos).getChildAt(0))
        answerPicker(home, Uri.fromFile(jpeg()))
        tap(root.findViewById(R.id.buttonSave))
        // The care id is generated, so it is read back as the single key under the animal.
        val id = (valueAt("animals/a1/cares") as Map<*, *>).keys.single() as String
        val saved = valueAt("animals/a1/cares/$id") as Map<*, *>
        // Stored values are codes rather than labels: vaccin for Vaccine and hours_1 for 1 hour
        // before. The worker is stored as the uid mapped to their names.
        assertEquals(listOf("vaccin", 35.5, "hours_1", mapOf(uid to mapOf("profile" to mapOf("firstName" to "Ann", "lastName" to "Lee")))),
            listOf(saved["type"], saved["price"], saved["localNotificationDelay"], saved["worker"]))
        // recallTimestamp is in seconds, so it is multiplied by 1000. Both sides are then cut to
        // whole days since the epoch, so only the day is compared.
        assertEquals(at(30, 0).time / 86400000, (saved["recallTimestamp"] as Number).toLong() * 1000 / 86400000)
        assertEquals(1, (saved["photoNames"] as List<*>).size)
        // The user's own copy of the care gets the same reminder delay.
        assertEquals("hours_1", valueAt("users/$uid/cares/$id/localNotificationDelay"))
        tap(chips(root, 1)[1])
        shadowOf(home).clickMenuItem(R.id.action_edit_profile); idle()
        // Editing shows the price as it was typed, with its comma.
        assertEquals("35,5", root.findViewById<EditText>(R.id.textInputEditTextPrice).text.toString())
        root.findViewById<EditText>(R.id.textInputEditTextPrice).setText("20")
        tap(root.findViewById(R.id.buttonSave))
        // Saving the edit overwrites the price under the same id.
        assertEquals(20.0, (valueAt("animals/a1/cares/$id/price") as Number).toDouble(), 0.0)
    }

    @Test
    fun trainingFormCreatesThenEditsATraining() {
        val uid = owner()
        val screen = screen()
        var root = screen.get().window.decorView
        // The + chip of the trainings row opens an empty training form.
        tap(chips(root, 0)[0])
        tap(root.findViewById(R.id.textInputEditTextType)); pick("Jumping")
        tap(root.findViewById(R.id.textInputEditTextPeriodicity)); pick("Every week")
        tap(root.findViewById(R.id.textInputEditTextPeriodicityEnd)); pickDate(at(20))
        screen.recreate(); idle() // the screen rotates
        val home = screen.get()
        root = home.window.decorView
        // 1 hour plus 30 minutes is stored as a duration of 90.
        root.findViewById<EditText>(R.id.textInputEditTextHours).setText("1")
        root.findViewById<EditText>(R.id.textInputEditTextMinutes).setText("30")
        root.findViewById<EditText>(R.id.textInputEditTextCompetition).setText("Spring cup")
        root.findViewById<EditText>(R.id.textInputEditTextPrice).setText("25")
        searchWorker(root, "ann", "Ann Lee")
        tap(root.findViewById(R.id.buttonSave))
        val id = (valueAt("animals/a1/trainings") as Map<*, *>).keys.single() as String
        val saved = valueAt("animals/a1/trainings/$id") as Map<*, *>
        // Type and periodicity are stored as the codes saut and week.
        assertEquals(listOf("saut", "week", 90L, "Spring cup", 25L), listOf(saved["type"], saved["periodicity"],
            (saved["duration"] as Number).toLong(), saved["competition"], (saved["price"] as Number).toLong()))
        // Compared by whole days, as for the care recall above.
        assertEquals(at(20).time / 86400000, (saved["periodicityEndTimestamp"] as Number).toLong() * 1000 / 86400000)
        assertTrue(saved["worker"].toString().contains(uid))
        assertEquals("week", valueAt("users/$uid/trainings/$id/periodicity"))
        // chips(root, 0)[1] is the first day of the trainings row, which opens the training just
        // saved.
        tap(chips(root, 0)[1])
        shadowOf(home).clickMenuItem(R.id.action_edit_profile); idle()
        assertEquals("Spring cup", root.findViewById<EditText>(R.id.textInputEditTextCompetition).text.toString())
        root.findViewById<EditText>(R.id.textInputEditTextCompetition).setText("Autumn cup")
        tap(root.findViewById(R.id.buttonSave))
        assertEquals("Autumn cup", valueAt("animals/a1/trainings/$id/competition"))
    }

    @Test
    fun carePhotoOpensFullScreenTogglesToolbarAndSharesThroughFileProvider() {
        val uid = owner()
        // The care is saved with one photo file.
        care(uid, "c1", at(1), photos = listOf(PhotoSource.FilePhoto(jpeg())))
        val home = home()
        val root = home.window.decorView
        tap(chips(root, 1)[1])
        // The photo thumbnail is the first clickable ImageView that sits directly in a list.
        tap(views(root).first { it is android.widget.ImageView && it.parent is RecyclerView && it.hasOnClickListeners() })
        val viewer = (home.supportFragmentManager.findFragmentByTag("ImagesFragment") as DialogFragment).requireView()
        val toolbar = viewer.findViewById<View>(R.id.relativeLayoutToolbarPhotos)
        views(viewer).first { it is com.github.chrisbanes.photoview.PhotoView }.run {
            // A down then an up at the centre make one tap. The event time is 10 ms times the
            // action code: ACTION_DOWN is 0 and ACTION_UP is 1, so the events come at 0 and 10 ms.
            listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
                dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10L * it, it, width / 2f, height / 2f, 0))
            }
        }
        idle()
        // The single tap hides the viewer's toolbar.
        assertEquals(View.INVISIBLE, toolbar.visibility)
        tap(viewer.findViewById(R.id.imageViewShare)); idle(100)
        // Sharing starts a chooser; the actual send intent is inside it under EXTRA_INTENT.
        val send = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content URI whose authority is the package name, which is how the file is shared
        // through the FileProvider.
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg", "content", "com.mirivia.ekismid"), listOf(send.action, send.type, uri.scheme, uri.authority))
        // The shared file is a non-empty copy in the cache directory.
        assertTrue(File(home.cacheDir, uri.lastPathSegment!!).length() > 0)
    }

    @Test
    fun careReminderAlarmPostsNotificationWhoseTapOpensTheCare() {
        val uid = owner()
        // A care on day 2 at 10:00 with a one-hour delay sets a single alarm at 9:00 that day.
        care(uid, "c1", at(2), delay = ReminderDelay.HOURS1)
        home()
        val app = RuntimeEnvironment.getApplication()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(at(2, 9).time, alarm.triggerAtTime)
        // Fires the alarm's PendingIntent as the system would.
        alarm.operation!!.send(); idle()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("com.mirivia.ekismid.CARE") != null)
        // The intent the notification's tap would start.
        val tapIntent = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        val screen = screen(tapIntent)
        assertTrue(texts(screen.get().window.decorView).containsAll(listOf("Details", "Tornado", "Vaccine")))
        screen.get().onBackPressed(); idle()
        // After going back and rotating, only AnimalsFragment remains at the top level, and it
        // holds a single NewsFragment.
        screen.recreate(); idle() // back home, the screen rotates: the care stays closed, the news row single
        val fragments = screen.get().supportFragmentManager
        assertEquals(listOf("AnimalsFragment"), fragments.fragments.map { it.tag })
        assertEquals(1, fragments.fragments.single().childFragmentManager.fragments.count { it.tag == "NewsFragment" })
    }

    @Test
    fun remindersFallAtEightOnRecallDayAndBeforeTheCareForTheUsersOwnWorkOnly() {
        val uid = owner()
        // c1 gets two alarms. With the one-day delay, the care at(3, 10) gives at(2, 10); the
        // recall at(5, 17) gives 8:00 that day, at(5, 8).
        care(uid, "c1", at(3, 10), recall = at(5, 17), delay = ReminderDelay.DAYS1)
        // Bob is the worker here, so the user gets no reminder for this care.
        care(uid, "c2", at(4), recall = at(6), delay = ReminderDelay.HOURS1, worker = "bob")
        // Both the care and its recall are in the past, so no alarm is set.
        care(uid, "c3", at(-3), recall = at(-1), delay = ReminderDelay.HOURS1)
        // Thirty minutes before the care: 1800000 ms before at(7, 10).
        care(uid, "c4", at(7, 10), delay = ReminderDelay.MINUTES30)
        home()
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }
        assertEquals(listOf(at(2, 10), at(5, 8), Date(at(7, 10).time - 1800000)).map { it.time }, alarms.map { it.triggerAtTime })
        alarms.forEach { it.operation!!.send() }; idle()
        val opened = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent.getStringExtra("notifCareId") }
        // Each notification opens its care: two for c1 and one for c4.
        assertEquals(listOf("c1", "c1", "c4"), opened.sorted())
    }

    @Test
    fun worksRepeatByPeriodicityUntilTheirEndAndCaresRecurAtTheirRecall() {
        val uid = owner()
        // A weekly series from two weeks ago until at(7), end day included, gives four dates.
        training(uid, "t1", at(-14), Periodicity.WEEK, at(7))
        training(uid, "t2", at(0), Periodicity.MONTH)
        care(uid, "c1", at(1), recall = at(60))
        db().getReference("users/$uid/animals/a2").setValue(mapOf("ownerId" to "bob", "profile" to mapOf("name" to "Rex", "status" to "unlocked")))
        care(uid, "c2", at(1), animal = "a2")
        val results = ViewModelProvider(home())[WorksViewModel::class.java].results.value!!
        // Takes the id from whichever kind the work is; ?: binds tighter than ==, so the chosen id
        // is what gets compared.
        val dates = { id: String -> results.filter { (it.second as? Training)?.id ?: (it.second as? Care)?.id == id }.map { it.first } }
        assertEquals(listOf(at(-14), at(-7), at(0), at(7)), dates("t1"))
        // The monthly series without an end still yields a finite 13 dates.
        assertEquals(13, dates("t2").size)
        // A care shows both on its date and again on its recall date.
        assertEquals(listOf(at(1), at(60)), dates("c1"))
        // bob's a2 grants no permissions here, so its care is left out.
        assertEquals(emptyList<Date>(), dates("c2"))
    }

    @Test
    fun pushServiceSavesNewTokenAndShowsReceivedMessage() {
        val uid = owner()
        // A start command carrying a token is stored as a notification token under the current
        // user's profile.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, Intent().putExtra("token", "tok-1")).create().startCommand(0, 1)
        idle()
        assertEquals(true, valueAt("users/$uid/profile/notificationTokens/tok-1"))
        // The message's keys name string resources; the arguments fill the body's placeholders.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, Intent().putExtra("title_loc_key", "animal_sharing")
            .putExtra("body_loc_key", "x_of_x").putExtra("body_loc_args", arrayOf("Rex", "Bob"))).create().startCommand(0, 2)
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The shared message is posted under notification id 111.
        val shown = shadowOf(manager.getNotification(111))
        assertEquals(listOf(app.getString(R.string.animal_sharing), app.getString(R.string.x_of_x, "Rex", "Bob")),
            listOf(shown.contentTitle, shown.contentText))
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("com.mirivia.ekismid.SHARE") != null)
    }

    @Test
    fun twoNewUsersShareAnUnlockedAnimalAndItsCareThroughTheBackend() {
        // Registering Ann second leaves her signed in for the steps that follow.
        val bob = register("bob@example.com", "Bob", "Ray")
        val ann = register("ann@example.com", "Ann", "Lee")
        // Ann creates her horse through the animal form and buys its unlock.
        var home = home()
        var root = home.window.decorView
        tap(root.findViewById(R.id.imageView_horse_plus))
        root.findViewById<EditText>(R.id.textInputEditTextHorseName).setText("Tornado")
        tap(root.findViewById(R.id.textInputEditTextSpecies)); pick("Horse")
        // A birth date about 3000 days back.
        tap(root.findViewById(R.id.textInputEditTextBirthdate)); pickDate(at(-3000))
        tap(root.findViewById(R.id.imageViewAnimalMainPhoto)); answerPicker(home, picture())
        tap(root.findViewById(R.id.buttonSave))
        val id = (valueAt("users/$ann/animals") as Map<*, *>).keys.single() as String
        var animal = openAnimal("Tornado")
        // On the still-locked horse, the sharing item offers the purchase.
        shadowOf(animal).clickMenuItem(R.id.action_animal_sharing); idle()
        // The next purchase is set to complete as purchased, which unlocks the horse.
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        clickInDialog("Buy now")
        assertEquals("unlocked", valueAt("users/$ann/animals/$id/profile/status"))
        // She finds Bob in the share form's search and sends him a request, then adds a care.
        shadowOf(animal).clickMenuItem(R.id.action_animal_sharing); idle()
        click(animal, "Add a member")
        searchAndPick(animal, "bob", "Bob Ray")
        click(animal, "Save")
        root = home().window.decorView
        tap(chips(root, 1)[0])
        tap(root.findViewById(R.id.textInputEditTextType)); pick("Vaccine")
        tap(root.findViewById(R.id.buttonSave))
        val care = (valueAt("animals/$id/cares") as Map<*, *>).keys.single()
        // Bob finds the request in his inbox and accepts it: the animal, its status and Ann's care reach him.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret1")
        home = home()
        // The request icon's parent is what handles the tap.
        tap(home.findViewById<View>(R.id.imageViewRequest).parent as View)
        // Accepts the first request in the inbox.
        tap(home.findViewById<RecyclerView>(R.id.recyclerViewShareRequest).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.textViewAccept))
        root = home().window.decorView
        assertTrue("Tornado" in texts(root.findViewById(R.id.recyclerView)))
        assertEquals("unlocked", valueAt("users/$bob/animals/$id/profile/status"))
        // Ann's care is copied to Bob's own cares under the same id.
        assertEquals(listOf(care), (valueAt("users/$bob/cares") as Map<*, *>).keys.toList())
        // The cares row shows the + chip and a single day chip.
        assertEquals(2, chips(root, 1).size)
        // Ann's sharing list shows Bob as a member.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        animal = openAnimal("Tornado")
        shadowOf(animal).clickMenuItem(R.id.action_animal_sharing); idle()
        // Ann's member list shows the section header, the rights label and Bob.
        assertEquals(listOf("Members", "All rights", "Bob Ray"), texts(animal.findViewById(R.id.recyclerViewShare)))
        // The filter sheet offers the countries of the published ads.
        publishAd(ann, "m1", "Bella", eur(1000), "FR"); publishAd(ann, "m2", "Rex", eur(3000), "DE")
        val markets = startUser()
        openMarkets(markets)
        markets.findViewById<View>(R.id.buttonMarketFilters).performClick(); idle()
        markets.supportFragmentManager.findFragmentByTag("MarketsFilterFragment")!!.requireView().findViewById<View>(R.id.linearLayoutCountry).performClick(); idle()
        // Only the countries of published ads are offered, with Germany before France.
        assertEquals(listOf("Germany", "France"), (ShadowDialog.getLatestDialog() as MaterialDialog).items!!.map { it.toString() })
    }
}
