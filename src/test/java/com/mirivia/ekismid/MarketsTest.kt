/*
 * Robolectric tests of the market screens, plus top-level helpers that MarketRulesTest also uses.
 * The helpers store data the way the app's forms do: profiles and animals in the Realtime
 * Database, ads in the Firestore `market` collection. They then start UserActivity, open the
 * markets tab and read the texts on screen. Each test gets a fresh rate server from setUp. It
 * signs up a seller and publishes ads, and where the test needs it, signs out and signs up a
 * buyer. It then clicks views, calling idle() after each action, and checks the texts on screen or
 * the stored documents.
 */
package com.mirivia.ekismid

import android.view.MotionEvent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.appyvet.materialrangebar.RangeBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.github.kittinunf.fuel.core.FuelManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.Currency
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketAnimal
import com.mirivia.ekismid.market.MarketFilter
import com.mirivia.ekismid.helpers.CountryUtils
import com.mirivia.ekismid.market.MarketLocation
import com.mirivia.ekismid.market.MarketPrice
import com.mirivia.ekismid.market.MarketUser
import com.mirivia.ekismid.market.Price
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Gender
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species
import com.mirivia.ekismid.utilities.Helpers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ThreadPoolExecutor

/** The stored document market/{id}, as the app reads it. */
fun market(id: String): DocumentSnapshot = FirebaseFirestore.getInstance().collection("market").document(id).get().result

/**
 * Rates with EUR as the base; the tests' expected figures follow from these, e.g. 1 EUR = 1.1 USD
 * and 1 EUR = 0.85 GBP.
 */
const val RATES = """{"amount":1.0,"base":"EUR","date":"2026-12-15","rates":{"CHF":0.95,"CNY":7.5,"GBP":0.85,"USD":1.1}}"""

/** Serves the exchange rates on this machine (system property ekismid.exchange.url) with [body]. */
fun serveRates(body: String = RATES) = MockWebServer().apply {
    // Every request gets the same body, whatever its path or query, so the app's query parameters
    // do not matter here.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body)
    }
    start()
    System.setProperty("ekismid.exchange.url", url("/latest").toString())
    // the app fetched rates as it started, from the setting of then (the stand-in, stubs/servers, unless a test had
    // set its own): let that fetch end and forget its answer, so that the app asks this server
    while ((FuelManager.instance.executorService as ThreadPoolExecutor).activeCount > 0) Thread.sleep(10)
    // Only runs after the executor has no active task, so the earlier fetch's answer has already
    // arrived.
    idle(1)
    // The field is reached through reflection because the test has no other way to set it. Setting
    // it to null leaves marketExchange empty until the next fetch.
    MyApplication::class.java.getDeclaredField("exchange").apply { isAccessible = true }.set(RuntimeEnvironment.getApplication(), null)
}

/** Signs up through the auth stand-in and writes users/{uid}/profile as RegisterFragment does; returns the uid. */
fun signUp(email: String, first: String = "Ann", last: String = "Lee"): String {
    // The next line relies on this sign-up having set currentUser at once; the password is the
    // same for every test user.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    // setValue replaces the whole users/{uid} node, so only the profile remains under it.
    FirebaseDatabase.getInstance().getReference("users").child(uid)
        .setValue(mapOf("profile" to mapOf("email" to email, "firstName" to first, "lastName" to last)))
    return uid
}

/**
 * Ten more days back keeps the age away from a birthday, e.g. yearsAgo(5) is five years and ten
 * days ago and so counts as 5 whole years.
 */
fun yearsAgo(years: Int): Date = Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_YEAR, -10) }.time

/**
 * An owner's animal (animals/{id}/profile, as the animal form writes it) and its ad in `market`, as the ad form
 * writes it (MarketAd.toNewMarketAdHashMap; DAYS90 publishes at once).
 */
fun publishAd(
    uid: String, id: String, title: String, price: Price?, country: String = "FR", years: Int = 5,
    gender: Gender = Gender.FEMALE, species: Species = Species.HORSE, duration: AdDuration = AdDuration.DAYS90,
): MutableMap<String, Any?> {
    // One birth date serves both the animal profile and the ad, so the two agree on the age.
    val birth = yearsAgo(years)
    // birthDate is stored in seconds, while the ad keeps the Date itself.
    FirebaseDatabase.getInstance().getReference("animals").child(id).child("profile").setValue(mapOf(
        "name" to title, "birthDate" to birth.time / 1000, "species" to species.code, "gender" to gender.code,
        "mainPhoto" to "main.jpg", "photoNames" to listOf("p1.jpg", "p2.jpg"), "status" to "regular", "access" to Helpers.ownerPayload(uid, "Ann", "Lee")))
    // Returned as a mutable copy, so a test can change fields and store the ad again, as the tests
    // do for a3.
    val ad = MarketAd.toNewMarketAdHashMap(
        MarketAnimal(id, birth, gender, species, "main.jpg"), title, "About $title", MarketLocation(country, "Lyon"),
        price?.let { MarketPrice(it, it.amount) }, MarketUser(uid, "ann@example.com", null), null, duration
    ).toMutableMap()
    // set replaces the whole document, so publishing again with the same id rewrites that ad; one
    // test uses this to change an age.
    FirebaseFirestore.getInstance().collection("market").document(id).set(ad)
    return ad
}

fun eur(amount: Int) = Price(BigDecimal(amount), Currency.EUR)

/**
 * setup() takes the activity through its start-up lifecycle before the first idle().
 */
fun startUser(): UserActivity = Robolectric.buildActivity(UserActivity::class.java).setup().get().also { idle() }

fun openMarkets(activity: UserActivity) {
    // Selects the second tab, which opens the market screens; the !! fails if the tab is missing.
    activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
    idle()
}

/**
 * Only texts inside the fragment container are read, not those in the tab bar.
 */
fun screen(activity: UserActivity): List<String> = texts(activity.findViewById(R.id.framelayout_container))

/**
 * Scrolls first so that the row has a view holder; findViewHolderForAdapterPosition returns null
 * for rows that are not laid out, and the !! then fails.
 */
fun RecyclerView.row(i: Int): View { scrollToPosition(i); idle(1); return findViewHolderForAdapterPosition(i)!!.itemView }

/** Picks [item] in the list dialog on screen. */
fun choose(item: String) {
    // Takes the most recent dialog, which must be a MaterialDialog with a list.
    val list = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
    // Measures and lays out the list at 1000×2000 by hand so its rows exist as children that can
    // be searched.
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, item) != null }.performClick(); idle()
}

/** A touch on the [tick]-th of [ticks] ticks of this bar, where it draws them: the nearest thumb moves there. */
fun RangeBar.touch(tick: Int, ticks: Int) {
    // The 10 dp inset at each end of the bar, in pixels.
    val margin = 10 * resources.displayMetrics.density
    // Ticks are evenly spaced across the width left after padding and insets. Worked: with ticks =
    // 9, tick 0 is at the left inset, tick 8 at the right one, and tick 1 is one eighth of the way
    // along.
    val x = paddingLeft + margin + (width - paddingLeft - paddingRight - 2 * margin) * tick / (ticks - 1)
    // A press and a release at the same point, with y at 10 px and both times at 0.
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
}

/** The texts of every row of this list, scrolled into view one by one. */
fun RecyclerView.allTexts(): List<String> = (0 until adapter!!.itemCount).flatMap { texts(row(it)) }

/**
 * Tests browsing, following, own ads, ad detail and filtering. Each test starts its own rate
 * server, so converted prices use RATES.
 */
@RunWith(AppTestRunner::class)
class MarketsTest {
    /**
     * Started before each test and shut down after it, so no test sees another's server.
     */
    private lateinit var rates: MockWebServer

    @Before fun setUp() { rates = serveRates() }

    @After fun tearDown() = rates.shutdown()

    @Test
    fun browsePublishedAdsWithConvertedPrices() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000))
        // The DAYS30 ad and the expired ad below must both stay off the buyer's list; only Bella
        // is expected.
        publishAd(seller, "a2", "Draft horse", eur(500), duration = AdDuration.DAYS30)
        publishAd(seller, "a3", "Old ad", null).also { ad ->
            ad["publication"] = mapOf("started_at" to yearsAgo(1), "ends_at" to Date(System.currentTimeMillis() - 1000))
            FirebaseFirestore.getInstance().collection("market").document("a3").set(ad)
        }
        // Signing out lets the next sign-up become the current user, with a uid other than the
        // seller's.
        FirebaseAuth.getInstance().signOut()
        signUp("buyer@example.com")
        val activity = startUser()
        openMarkets(activity)
        val shown = screen(activity)
        // The whole screen text is the failure message, so a failing run shows what was on screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("Bella", "€1,000 $1,100", "Lyon, France")))
        assertFalse(shown.contains("Draft horse") || shown.contains("Old ad"))
    }

    @Test
    fun followAndUnfollowAnAd() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000))
        FirebaseAuth.getInstance().signOut()
        val buyer = signUp("buyer@example.com")
        val activity = startUser()
        openMarkets(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMarkets)
        // Reads the stored document on each call, so it sees the result of the latest click.
        fun followers() = market("a1").get("followers")
        list.row(0).findViewById<View>(R.id.imageViewMarketFavorite).performClick(); idle()
        // The first click stores the buyer's uid as the only follower and enables the favourites
        // view.
        assertEquals(listOf(buyer), followers())
        assertTrue(activity.findViewById<View>(R.id.viewFocusMyFavoritesMarkets).isEnabled)
        list.row(0).findViewById<View>(R.id.imageViewMarketFavorite).performClick(); idle()
        // The second click leaves an empty followers list in the document, and the favourites view
        // is disabled again.
        assertEquals(emptyList<String>(), followers())
        assertFalse(activity.findViewById<View>(R.id.viewFocusMyFavoritesMarkets).isEnabled)
    }

    @Test
    fun favouritesListTheFollowedAds() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000))
        publishAd(seller, "a2", "Tornado", eur(2000))
        FirebaseAuth.getInstance().signOut()
        signUp("buyer@example.com")
        val activity = startUser()
        openMarkets(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMarkets)
        (0..1).map { list.row(it) }.first { findText(it, "Tornado") != null }
            .findViewById<View>(R.id.imageViewMarketFavorite).performClick(); idle()
        activity.findViewById<View>(R.id.viewFocusMyFavoritesMarkets).performClick(); idle()
        val shown = screen(activity)
        assertTrue(shown.toString(), shown.contains("Tornado") && !shown.contains("Bella"))
    }

    @Test
    fun myAdsListOwnAdsWithTheirState() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000))
        publishAd(seller, "a2", "Tornado", null, duration = AdDuration.DRAFT)
        val activity = startUser()
        openMarkets(activity)
        // Switches to the seller's own ads, where the draft also appears.
        activity.findViewById<View>(R.id.viewFocusMyMarkets).performClick(); idle()
        val shown = screen(activity)
        assertTrue(shown.toString(), shown.containsAll(listOf("Bella", "Tornado", "Draft")))
        // The published ad shows its end date in the seller's own list.
        assertTrue(shown.toString(), shown.any { it.startsWith("Published until") })
    }

    @Test
    fun adDetailShowsGalleryDescriptionInfoAndOwnersPanel() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000), duration = AdDuration.DRAFT)
        publishAd(seller, "a2", "Tornado", null)
        val activity = startUser()
        openMarkets(activity)
        activity.findViewById<View>(R.id.viewFocusMyMarkets).performClick(); idle()
        val myAds = activity.findViewById<RecyclerView>(R.id.recyclerViewMyMarkets)
        (0..1).map { myAds.row(it) }.first { findText(it, "Bella") != null }.performClick(); idle()
        val info = activity.findViewById<RecyclerView>(R.id.recyclerViewMarketInfo)
        val shown = info.allTexts()
        // The owner sees the draft state and the Publish action, and the price is converted as in
        // the list.
        assertTrue(shown.toString(), shown.containsAll(listOf("Draft", "Publish", "Bella", "€1,000 $1,100", "Description", "About Bella", "Female")))
        // Row 1 holds the gallery; two photo names were stored, so it has two items.
        assertEquals(2, info.row(1).findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // another user sees the ad without the owner's panel
        FirebaseAuth.getInstance().signOut()
        signUp("buyer@example.com")
        val buyer = startUser()
        openMarkets(buyer)
        buyer.findViewById<RecyclerView>(R.id.recyclerViewMarkets).row(0).performClick(); idle()
        val seen = buyer.findViewById<RecyclerView>(R.id.recyclerViewMarketInfo).allTexts()
        // The buyer sees the start of the publication, not its end, in the detail.
        assertTrue(seen.toString(), seen.containsAll(listOf("Tornado", "About Tornado")) && seen.any { it.startsWith("Published on") })
        assertFalse(seen.toString(), seen.any { it.startsWith("Published until") })
    }

    @Test
    fun filterSheetWithStatsRangesAndCountries() {
        val seller = signUp("seller@example.com")
        // Ages 4, 9 and 12 in FR, DE and FR give the stats the sheet uses for its ranges.
        publishAd(seller, "a1", "Bella", eur(1000), "FR", years = 4)
        publishAd(seller, "a2", "Tornado", eur(3000), "DE", years = 9)
        publishAd(seller, "a3", "Nuage", eur(2000), "FR", years = 12)
        val activity = startUser()
        openMarkets(activity)
        fun sheet(): View {
            activity.findViewById<View>(R.id.buttonMarketFilters).performClick(); idle()
            // The filter sheet is a fragment found by its tag, and the test works in its view.
            return activity.supportFragmentManager.findFragmentByTag("MarketsFilterFragment")!!.requireView()
        }
        fun chips() = texts(activity.findViewById(R.id.recyclerViewFilters))
        var filters = sheet()
        assertEquals(View.VISIBLE, filters.findViewById<View>(R.id.linearLayoutPrices).visibility)
        filters.findViewById<View>(R.id.linearLayoutCountry).performClick(); idle()
        choose("Germany")
        // ages 4 to 12: the thumbs to 5 and 9
        filters.findViewById<RangeBar>(R.id.rangebarAge).apply { touch(tick = 1, ticks = 9); touch(tick = 5, ticks = 9) }
        filters.findViewById<View>(R.id.buttonApply).performClick(); idle()
        var shown = screen(activity)
        assertEquals(listOf("Age: 5 - 9", "Germany"), chips())
        // Germany and ages 5 to 9 leave only Tornado (DE, 9).
        assertTrue(shown.toString(), shown.contains("Tornado") && !shown.contains("Bella"))
        // Clicking a chip removes that filter and keeps the others.
        findText(activity.findViewById(R.id.recyclerViewFilters), "Germany")!!.performClick(); idle()
        assertEquals(listOf("Age: 5 - 9"), chips())
        // Bella's ad now says 7 years: with the new stats (ages 7 to 12) the sheet clamps the applied age filter into them
        publishAd(seller, "a1", "Bella", eur(1000), "FR", years = 7); idle()
        sheet().findViewById<View>(R.id.buttonApply).performClick(); idle()
        // Worked: the applied lower bound 5 is below the new minimum 7, so it becomes 7, and 9
        // stays.
        assertEquals(listOf("Age: 7 - 9"), chips())
    }

    @Test
    fun queryAndDeviceFilters() {
        val seller = signUp("seller@example.com")
        publishAd(seller, "a1", "Bella", eur(1000), "FR", years = 4)
        publishAd(seller, "a2", "Tornado", Price(BigDecimal(2000), Currency.GBP), "DE", years = 12, gender = Gender.MALE)
        publishAd(seller, "a3", "Nuage", null, "FR", years = 5, species = Species.PONEY).also { ad ->
            ad["animal"] = (ad["animal"] as Map<*, *>) + ("gender" to "entier") // a gender code of older ads
            FirebaseFirestore.getInstance().collection("market").document("a3").set(ad)
        }
        val activity = startUser()
        openMarkets(activity)
        // The activity's own view model: setting filters here skips the sheet.
        val markets = ViewModelProvider(activity).get(MarketViewModel::class.java)
        fun shown(vararg filters: MarketFilter): List<String> {
            markets.setFilters(filters.toList()); idle()
            // Returns the names that are on screen in a fixed order, so the assertions check which
            // ads show, not their order on screen.
            return listOf("Bella", "Tornado", "Nuage").filter { it in screen(activity) }
        }
        // The older code "entier" must match the male filter together with Tornado's MALE.
        assertEquals(listOf("Tornado", "Nuage"), shown(MarketFilter.GenderFilter(Gender.MALE)))
        assertEquals(listOf("Nuage"), shown(MarketFilter.SpeciesFilter(Species.PONEY)))
        assertEquals(listOf("Tornado"), shown(MarketFilter.CountryFilter(CountryUtils.getCountry("DE"))))
        // 1000 EUR = 1100 USD; 2000 GBP = 2588 USD; an ad without a price never matches a price filter
        val usd = { n: Int -> Price(BigDecimal(n), Currency.USD) }
        // Worked: Bella is 1000 × 1.1 = 1100 USD, inside 1000–2000. Tornado is 2000 / 0.85 × 1.1 ≈
        // 2588 USD, outside it.
        assertEquals(listOf("Bella"), shown(MarketFilter.PriceFilter(usd(1000), usd(2000))))
        // Bella's 1100 is exactly the lower bound and still matches. Tornado's 2588 is under 2600.
        // Nuage has no price and does not match.
        assertEquals(listOf("Bella", "Tornado"), shown(MarketFilter.PriceFilter(usd(1100), usd(2600))))
        // Bella is 4 and Nuage is 5, both inside 4–5; Tornado at 12 is outside.
        assertEquals(listOf("Bella", "Nuage"), shown(MarketFilter.AgeFilter(4, 5)))
        // Both filters must hold: Bella is under 5 and Tornado is in DE, which leaves Nuage.
        assertEquals(listOf("Nuage"), shown(MarketFilter.AgeFilter(5, 12), MarketFilter.CountryFilter(CountryUtils.getCountry("FR"))))
        shown(MarketFilter.AgeFilter(20, 30))
        // No ad is aged 20 to 30, so the empty-list view shows the text for a list emptied by
        // filters.
        assertEquals(listOf(activity.getString(R.string.ads_empty_list_with_filters)), texts(activity.findViewById(R.id.textViewEmptyList)))
    }
}
