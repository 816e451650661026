/*
 * Tests the market's ad flows in UserActivity from end to end: a three-step form (animal and
 * title, description and video, contact) leading to a publication dialog, then the ad screen's
 * publish, renew, edit and delete, the buyer's message sheet and the video player. Each test gets
 * its own MockWebServer, and ekismid.video.url is pointed at it, so video uploads and deletions
 * can be checked in the requests it recorded. Ads are read back from the Firestore "market"
 * collection, and a purchase is completed by setting BillingClient.nextPurchaseState before the
 * step that buys. After each publication the tests idle 40 rounds, so that payment, writes and
 * uploads finish.
 */
package com.mirivia.ekismid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.animalform.AnimalProfileFormViewModel
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.MarketState
import com.mirivia.ekismid.markets.MarketDetailFragment
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species
import com.mirivia.ekismid.util.currentFragment
import com.mirivia.ekismid.work.entry.photo.PhotoSource.FilePhoto
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Date

/** An owned animal as the animal form saves it (AnimalProfileFormViewModel.saveAnimal); returns its id. */
private fun ownAnimal(uid: String, name: String): String {
    // The id is a new push key under animals, so each call makes a separate animal.
    val id = FirebaseDatabase.getInstance().getReference("animals").push().key!!
    // A temporary three-byte file with a .jpg suffix serves as the main photo.
    val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // Passes a birth date six years back, turned from milliseconds into seconds, HORSE as species
    // and "female"; every trailing optional argument is null.
    AnimalProfileFormViewModel().saveAnimal(uid, "Ann", "Lee", true, id, FirebaseDatabase.getInstance(), FirebaseStorage.getInstance(),
        name, FilePhoto(photo), null, emptyList(), yearsAgo(6).time / 1000, Species.HORSE, null, "female", null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null)
    return id
}

/**
 * Each click idles afterwards; root lets a click reach a view inside a dialog fragment's own view.
 */
private fun UserActivity.click(id: Int, root: View = window.decorView) { root.findViewById<View>(id).performClick(); idle() }

private fun UserActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Returns null when the field has no error, so a field that passed can be checked with assertNull.
 */
private fun UserActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()

/**
 * The cast is not nullable, so it throws when no fragment carries the tag.
 */
private fun UserActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment

private fun days(ad: DocumentSnapshot): Long {
    val publication = ad.get("publication") as Map<*, *>
    // Both timestamps come from the publication map; a start more than a minute away from now
    // fails, so an old publication cannot pass.
    val (start, end) = listOf("started_at", "ends_at").map { (publication[it] as Timestamp).toDate().time }
    assertTrue(Math.abs(start - System.currentTimeMillis()) < 60_000)
    // Rounds the length to whole days: an end 2,592,000,000 ms after the start gives 30, and small
    // clock gaps between the two writes are absorbed.
    return Math.round((end - start) / 86_400_000.0)
}

/** Create or edit an ad, publish or renew it, delete it, message its seller, watch its video. */
@RunWith(AppTestRunner::class)
class MarketAdTest {
    /**
     * A new server is made in setUp and shut down in tearDown, so its recorded requests belong to
     * one test.
     */
    private lateinit var server: MockWebServer

    @Before fun setUp() {
        server = serveRates()
        System.setProperty("ekismid.video.url", server.url("/videos").toString())
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Drains the recorded requests in arrival order; the count is read first because takeRequest
     * waits for a request, and a second call returns only later ones.
     */
    private fun requests(): List<RecordedRequest> = List(server.requestCount) { server.takeRequest() }

    /** Picks a video of [ms] milliseconds in the gallery, as the description step asks for it. */
    private fun pickVideo(activity: UserActivity, ms: Int) {
        // The length is part of the URI, so each duration gets its own content URI; the stream's
        // text "video <ms>" is what the first test looks for in the upload body.
        val video = Uri.parse("content://media/external/video/media/$ms")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), ShadowMediaPlayer.MediaInfo(ms, 0))
        shadowOf(activity.contentResolver).registerInputStream(video, "video $ms".byteInputStream())
        activity.click(R.id.layoutVideo)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick(); idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(video)); idle()
    }

    private fun chooseAnimal(activity: UserActivity, name: String) {
        // The animals sheet may already be on screen, so the layout is clicked only when the sheet
        // is absent.
        if (activity.supportFragmentManager.currentFragment()!!.childFragmentManager.findFragmentByTag("MarketFormAnimalsListFragment") == null)
            activity.click(R.id.linearLayoutMarketFormAnimal)
        val sheet = activity.supportFragmentManager.currentFragment()!!.childFragmentManager
            .findFragmentByTag("MarketFormAnimalsListFragment") as DialogFragment
        findText(sheet.requireView(), name)!!.performClick(); idle()
    }

    /** Opens the ad titled [title] from the markets tab: the owner through "my ads", others through the list. */
    private fun openAd(activity: UserActivity, title: String, mine: Boolean = true) {
        openMarkets(activity)
        // Own ads are reached through the "my ads" filter and its list; other sellers' ads through
        // the general list.
        if (mine) activity.click(R.id.viewFocusMyMarkets)
        openRow(activity, title, if (mine) R.id.recyclerViewMyMarkets else R.id.recyclerViewMarkets)
    }

    private fun openRow(activity: UserActivity, title: String, listId: Int = R.id.recyclerViewMyMarkets) {
        val list = activity.findViewById<RecyclerView>(listId)
        (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, title) != null }.performClick(); idle()
        assertTrue(activity.supportFragmentManager.currentFragment() is MarketDetailFragment)
    }

    private fun publish(activity: UserActivity, button: Int, duration: Int? = null) {
        activity.click(button)
        publication(activity, duration)
    }

    /** Chooses [duration] (default 30 days) in the publication dialog on screen and confirms. */
    private fun publication(activity: UserActivity, duration: Int? = null) {
        // With duration null, no choice is clicked and the dialog's own one, 30 days, stays.
        val publication = activity.dialog("MarketPublicationFragment").requireView()
        duration?.let { publication.findViewById<View>(it).performClick() }
        activity.click(R.id.buttonPublish, publication)
        idle(40)
    }

    @Test
    fun createAdWithVideoThroughTheThreeStepsAndKeepItAsDraft() {
        val uid = signUp("ann@example.com")
        val horse = ownAnimal(uid, "Bella")
        val activity = startUser()
        openMarkets(activity)
        activity.click(R.id.viewFocusMarketAds)
        chooseAnimal(activity, "Bella")
        assertEquals("Bella", activity.findViewById<TextView>(R.id.textviewMarketFormAnimal).text.toString())
        activity.type(R.id.editTextMarketFormTitle, "Bella for sale")
        activity.type(R.id.editTextMarketFormCity, "Lyon")
        activity.click(R.id.switchMarketFormPrice)
        activity.type(R.id.editTextMarketFormAmount, "2500")
        activity.click(R.id.buttonContinueToVideoAndDescription)
        activity.type(R.id.editTextMarketFromDescription, "A calm mare")
        pickVideo(activity, 20_000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageViewVideo).visibility)
        activity.click(R.id.buttonMarketFormDescriptionNext)
        // The e-mail field is already filled with the account's address on the contact step.
        assertEquals("ann@example.com", activity.findViewById<EditText>(R.id.editTextMarketFormEmail).text.toString())
        activity.type(R.id.editTextMarketFormPhone, "0601020304")
        activity.click(R.id.buttonMarketFormContactNext)
        val publication = activity.dialog("MarketPublicationFragment").requireView()
        activity.click(R.id.linearLayoutPublicationType, publication)
        choose("Save as draft, publish later")
        activity.click(R.id.buttonPublish, publication); idle(40)

        val ad = market(horse)
        assertEquals(listOf("Bella for sale", "A calm mare", "draft", null), listOf("title", "description", "status", "publication").map { ad.get(it) })
        assertEquals(mapOf("country" to "US", "city" to "Lyon"), ad.get("location"))
        assertEquals(2500.0, (ad.get("price") as Map<*, *>)["amount"])
        assertEquals(mapOf("email" to "ann@example.com", "id" to uid, "phone" to "0601020304"), ad.get("user"))
        assertEquals(mapOf("is_processing" to true), ad.get("video"))
        val upload = requests().single { it.path == "/videos" }
        assertEquals("POST", upload.method)
        assertTrue(upload.body.readUtf8().let { it.contains(horse) && it.contains("video 20000") })
        assertTrue(activity.supportFragmentManager.currentFragment() is MarketDetailFragment)
        assertTrue(screen(activity).containsAll(listOf("Draft", "Bella for sale", "The video is being processed")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.linearLayoutActivityLoading).visibility)
    }

    @Test
    fun editAdAndReplaceItsVideo() {
        val uid = signUp("ann@example.com")
        publishAd(uid, "h1", "Bella", eur(1000))
        // The ad gets a processed video with id v1, so editing it must replace that video.
        FirebaseFirestore.getInstance().collection("market").document("h1").update("video", mapOf("cloudflare_id" to "v1", "is_processing" to false))
        val activity = startUser()
        openAd(activity, "Bella")
        shadowOf(activity).clickMenuItem(R.id.action_edit_profile); idle()
        assertEquals("Bella", activity.findViewById<EditText>(R.id.editTextMarketFormTitle).text.toString())
        activity.click(R.id.linearLayoutMarketFormAnimal)
        // While editing, tapping the animal does not open the animals list.
        assertNull(activity.supportFragmentManager.currentFragment()!!.childFragmentManager.findFragmentByTag("MarketFormAnimalsListFragment"))
        activity.type(R.id.editTextMarketFormTitle, "Bella, 7 years")
        activity.click(R.id.switchMarketFormPrice)
        activity.click(R.id.buttonContinueToVideoAndDescription)
        pickVideo(activity, 30_000)
        activity.click(R.id.buttonMarketFormDescriptionNext)
        // No publication dialog follows for a published ad: the last step saves it, with the price
        // switched off and stored as null.
        activity.click(R.id.buttonMarketFormContactNext); idle(40)

        val ad = market("h1")
        assertEquals(listOf("Bella, 7 years", null, "published"), listOf("title", "price", "status").map { ad.get(it) })
        assertEquals(mapOf("is_processing" to true), ad.get("video"))
        val calls = requests().filter { it.method != "GET" }.map { "${it.method} ${it.path}" }
        // The old video is deleted before the new one is uploaded; GET requests are left out of
        // the check.
        assertEquals(listOf("DELETE /videos/v1", "POST /videos"), calls)
        assertTrue(screen(activity).contains("Bella, 7 years"))
    }

    @Test
    fun formChecksOnEveryStep() {
        val uid = signUp("ann@example.com")
        // An empty profile e-mail makes the contact step start empty, so its checks can be seen.
        FirebaseDatabase.getInstance().getReference("users/$uid/profile/email").setValue("") // an account without an e-mail
        val old = ownAnimal(uid, "Old horse")
        FirebaseDatabase.getInstance().getReference("animals/$old/profile/birthDate").setValue(null) // an older record
        val bella = ownAnimal(uid, "Bella")
        val activity = startUser()
        openMarkets(activity)
        activity.click(R.id.viewFocusMarketAds)
        activity.click(R.id.buttonContinueToVideoAndDescription)
        assertEquals("Title is required", activity.error(R.id.editTextMarketFormTitle))
        // With no animal chosen, a dialog asking to choose a horse is among those shown.
        assertTrue(ShadowDialog.getShownDialogs().any { findText((it as MaterialDialog).view, "Please choose: Horse") != null })
        chooseAnimal(activity, "Old horse") // lacks its birth date: told so, and the list stays for another pick
        // An animal without a birth date is refused with a message that names the birth date, and
        // the list stays open.
        assertTrue(texts((ShadowDialog.getLatestDialog() as MaterialDialog).view).any { it.contains("Birth date", true) })
        chooseAnimal(activity, "Bella")
        assertEquals("Bella", activity.findViewById<TextView>(R.id.textviewMarketFormAnimal).text.toString())
        activity.type(R.id.editTextMarketFormTitle, "Bella")
        activity.click(R.id.buttonContinueToVideoAndDescription)

        activity.click(R.id.buttonMarketFormDescriptionNext)
        assertEquals("Description is required", activity.error(R.id.editTextMarketFromDescription))
        activity.type(R.id.editTextMarketFromDescription, "A calm mare")
        pickVideo(activity, 61_000)
        // 61,000 ms is one second over the 60-second limit: a toast explains, and no video is
        // kept.
        assertEquals("The video must last 60 seconds at most", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageViewVideo).visibility)
        activity.click(R.id.buttonMarketFormDescriptionNext) // the e-mail is checked on the next step, not here

        activity.click(R.id.buttonMarketFormContactNext)
        assertEquals("Email is required", activity.error(R.id.editTextMarketFormEmail))
        activity.type(R.id.editTextMarketFormEmail, "ann@")
        activity.click(R.id.buttonMarketFormContactNext)
        assertEquals("Invalid email address: ann@", activity.error(R.id.editTextMarketFormEmail))
        assertNull(activity.supportFragmentManager.findFragmentByTag("MarketPublicationFragment"))
        activity.type(R.id.editTextMarketFormEmail, "ann@example.com")
        // Must be set before the click that leads to paying, or the purchase is not completed and
        // nothing is published.
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        activity.click(R.id.buttonMarketFormContactNext)
        publication(activity, R.id.constraintLayoutPublicationDays60) // a new ad, paid for 60 days
        assertEquals(60, days(market(bella)))
        assertEquals(listOf("Bella", "A calm mare", null), listOf("title", "description", "video").map { market(bella).get(it) })
    }

    @Test
    fun publishDraftFor30DaysOnlyOncePaidOrFor90DaysFree() {
        val uid = signUp("ann@example.com")
        publishAd(uid, "h1", "Bella", eur(1000), duration = AdDuration.DRAFT)
        publishAd(uid, "h2", "Tornado", null, duration = AdDuration.DRAFT)
        val activity = startUser()
        openAd(activity, "Bella")
        publish(activity, R.id.buttonMarketAdPublish)
        assertEquals("draft", market("h1").getString("status")) // unpaid: nothing published
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        publish(activity, R.id.buttonMarketAdPublish)
        assertEquals("published", market("h1").getString("status"))
        assertEquals(30, days(market("h1")))
        screen(activity).let { assertTrue(it.toString(), it.any { t -> t.startsWith("Published until") } && "Publish" !in it) }

        activity.onBackPressed(); idle()
        openRow(activity, "Tornado")
        publish(activity, R.id.buttonMarketAdPublish, R.id.constraintLayoutPublicationDays90)
        assertEquals(90, days(market("h2")))
    }

    @Test
    fun renewExpiredAdFor60DaysOncePaid() {
        val uid = signUp("ann@example.com")
        publishAd(uid, "h1", "Bella", eur(1000)).also { ad ->
            ad["publication"] = mapOf("started_at" to yearsAgo(1), "ends_at" to Date(System.currentTimeMillis() - 1000))
            FirebaseFirestore.getInstance().collection("market").document("h1").set(ad)
        }
        val activity = startUser()
        openAd(activity, "Bella")
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        publish(activity, R.id.buttonMarketAdRenew, R.id.constraintLayoutPublicationDays60)
        // days() also checks that the start is now, so renewing restarts the publication from the
        // present, not from the old end.
        assertEquals(60, days(market("h1")))
    }

    @Test
    fun publicationRules() {
        // Each period gives status "published" and a publication exactly n days long, after
        // rounding.
        for ((period, n) in listOf(PublicationPeriod.DAYS30 to 30L, PublicationPeriod.DAYS60 to 60L, PublicationPeriod.DAYS90 to 90L)) {
            val map = period.toPublicationMap()
            assertEquals("published", map["status"])
            val publication = map["publication"] as Map<*, *>
            assertEquals(n, Math.round(((publication["ends_at"] as Date).time - (publication["started_at"] as Date).time) / 86_400_000.0))
        }
        // Expired when the end has passed (one second ago), not while it is still ahead (one
        // minute from now).
        assertTrue(MarketState.PublishedState(yearsAgo(1), Date(System.currentTimeMillis() - 1000)).isExpired())
        assertFalse(MarketState.PublishedState(Date(), Date(System.currentTimeMillis() + 60_000)).isExpired())

        // A period paid for a running publication leaves it as it is; the purchase stays owned and
        // publishes the next draft, once.
        val uid = signUp("ann@example.com")
        publishAd(uid, "h1", "Bella", null)
        publishAd(uid, "h2", "Tornado", null, duration = AdDuration.DRAFT)
        publishAd(uid, "h3", "Comet", null, duration = AdDuration.DRAFT)
        val before = market("h1").get("publication")
        // The billing observer is driven directly, without the publication dialog.
        val billing = startUser().billingLifecycleObserver
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        billing.startMarketSubscriptionFlow(PublicationPeriod.DAYS30, "h1"); idle(40)
        assertEquals(before, market("h1").get("publication"))
        billing.startMarketSubscriptionFlow(PublicationPeriod.DAYS30, "h2"); idle(40)
        assertEquals(30, days(market("h2")))
        billing.startMarketSubscriptionFlow(PublicationPeriod.DAYS30, "h3"); idle(40)
        assertEquals("draft", market("h3").getString("status"))
    }

    @Test
    fun deleteOwnAd() {
        val uid = signUp("ann@example.com")
        publishAd(uid, "h1", "Bella", eur(1000))
        val activity = startUser()
        openAd(activity, "Bella")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMarketInfo)
        // The delete row is at the end of the info list, so the list is scrolled before the
        // search.
        list.scrollToPosition(list.adapter!!.itemCount - 1); idle()
        findText(list, "Delete the ad")!!.performClick(); idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick(); idle()
        // After confirming, the document is gone and the detail screen is left.
        assertFalse(market("h1").exists())
        assertFalse(activity.supportFragmentManager.currentFragment() is MarketDetailFragment)
    }

    @Test
    fun messageTheSeller() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "h1", "Bella", eur(1000))
        FirebaseAuth.getInstance().signOut()
        // The buyer signs in after the seller has published, so the ad is someone else's.
        val buyer = signUp("bob@example.com", "Bob", "Ray")
        val activity = startUser()
        openAd(activity, "Bella", mine = false)
        activity.click(R.id.imageViewMarketAdActionMessage)
        val sheet = activity.dialog("MarketMessageFragment").requireView()
        // The sheet opens with the buyer's name and e-mail as its first two texts.
        assertEquals(listOf("Bob Ray", "bob@example.com"), texts(sheet).take(2))
        activity.click(R.id.BUTTON_SEND_MESSAGE, sheet)
        // Sending an empty body sets an error on the body field instead of sending.
        assertNotNull(sheet.findViewById<EditText>(R.id.EDIT_TEXT_MARKET_MESSAGE_BODY_VALUE).error)
        sheet.findViewById<EditText>(R.id.EDIT_TEXT_MARKET_MESSAGE_BODY_VALUE).setText("Is she still for sale?")
        activity.click(R.id.BUTTON_SEND_MESSAGE, sheet)
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast())

        var messages: List<DocumentSnapshot> = emptyList()
        FirebaseFirestore.getInstance().collection("messages").addSnapshotListener { snapshot, _ -> messages = snapshot!!.documents }
        idle()
        // single() also checks that exactly one message was written, with the ad's title as
        // subject.
        val message = messages.single()
        assertEquals(mapOf("name" to "Bob Ray", "email" to "bob@example.com", "user_id" to buyer), message.get("from"))
        assertEquals(mapOf("email" to "ann@example.com", "user_id" to seller), message.get("to"))
        assertEquals(listOf("Bella", "Is she still for sale?"), listOf(message.get("subject"), message.get("body")))
    }

    @Test
    fun watchTheVideo() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "h1", "Bella", eur(1000))
        // With is_processing false and id v1, the ad's video is ready to be shown.
        FirebaseFirestore.getInstance().collection("market").document("h1").update("video", mapOf("cloudflare_id" to "v1", "is_processing" to false))
        FirebaseAuth.getInstance().signOut()
        signUp("bob@example.com")
        val activity = startUser()
        openAd(activity, "Bella", mine = false)
        activity.click(R.id.imageViewMarketAd)
        val video = activity.dialog("VideoMarketFragment").requireView().findViewById<WebView>(R.id.webViewVideo)
        // The player's WebView loads the server's /videos/v1 address, with JavaScript turned on.
        assertEquals(server.url("/videos/v1").toString(), shadowOf(video).lastLoadedUrl)
        assertTrue(video.settings.javaScriptEnabled)
    }
}
