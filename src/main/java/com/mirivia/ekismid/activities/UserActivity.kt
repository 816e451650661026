/*
 * Hosts the signed-in user's main screen. On creation it sets up billing, keeps the user's
 * database node synced, stores the push token, and passes the user view model's cares, trainings
 * and access data to the works view model. Care reminders are rescheduled whenever cares load
 * successfully, and a care id in the launching intent opens that care on top of the root animals
 * fragment. refreshData switches the toolbar between two looks: white with the tinted home icon
 * and profile navigation for the animals fragment, and rose with a back arrow and visible title
 * for any other fragment. Back presses do nothing while a loading overlay is shown.
 */
package com.mirivia.ekismid.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.BillingLifecycleObserver
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.SkuPacksViewModel
import com.mirivia.ekismid.Selectable
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.fragments.user.AnimalsFragment
import com.mirivia.ekismid.model.Care
import com.mirivia.ekismid.model.ShareRequest
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.currentFragment
import com.mirivia.ekismid.util.getUserCareRef
import com.mirivia.ekismid.util.getUserProfileNotificationTokenRef
import com.mirivia.ekismid.util.getUserRef
import com.mirivia.ekismid.utilities.CareReminderScheduler
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import timber.log.Timber

class UserActivity : BaseActivity() {

    /**
     * Assigned only inside the signed-in branch of onCreate, so it stays uninitialized when no
     * user is signed in.
     */
    private lateinit var skuSubscriptionTypesDetailsViewModel: SkuPacksViewModel

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.textViewToolbarTitle).text = title
    }

    override fun onBackPressed() {
        // A non-null loading value means the overlay is visible, so the press is dropped entirely
        // until loading is cleared.
        if (userViewModel.loading.value == null) {
            // The root AnimalsFragment is itself added to the back stack, so a count of 1 means
            // the root is showing. Popping it would empty the container, so the quit dialog is
            // shown instead.
            if (supportFragmentManager.backStackEntryCount > 1) {
                val mFragment = supportFragmentManager.currentFragment()
                // A Selectable fragment reporting isEnabled keeps the press: nothing is popped and
                // the same fragment stays on screen.
                if (mFragment is Selectable && mFragment.isEnabled()) {
                    return
                }
                super.onBackPressed()
            } else {
                MaterialDialog.Builder(this).apply {
                    title(R.string.quit)
                    content(R.string.are_you_sure_you_want_to_quit)
                    negativeText(android.R.string.cancel)
                    positiveText(R.string.quit)
                    onPositive { _, _ ->
                        finish()
                    }

                }.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup below, including the layout, depends on the user's uid being stored in userKey
        // first.
        auth.currentUser?.run {
            userKey = uid
            // Scoped to this activity through ViewModelProvider, so the same instance survives
            // configuration changes.
            skuSubscriptionTypesDetailsViewModel =
                ViewModelProvider(this@UserActivity).get(
                    SkuPacksViewModel::class.java
                )
            // Stored on the activity and registered with its lifecycle, so billing follows the
            // activity's lifecycle events.
            BillingLifecycleObserver(this@UserActivity,skuSubscriptionTypesDetailsViewModel, unlockAnimalSkuDetailsViewModel).also {
                this@UserActivity.billingLifecycleObserver = it
                lifecycle.addObserver(it)
            }
            setContentView(R.layout.activity_animals)
            setSupportActionBar(findViewById(R.id.toolbar))
            // keepSynced makes Firebase keep this node cached locally and up to date even when no
            // listener is attached.
            getUserRef(database, userKey).keepSynced(true)
            // The token is only known asynchronously, so the write happens in the success
            // callback. On failure nothing is written.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
                getUserProfileNotificationTokenRef(
                    database,
                    userKey, it.token
                ).setValue(true)
            }
            // The cares, trainings and access observers each pass the latest value of all three,
            // so update gets whatever is current; values not yet loaded arrive as null.
            userViewModel.cares.observe(this@UserActivity) {
                worksViewModel.update(userKey, null, userViewModel.animalsAccess.value, userViewModel.cares.value, userViewModel.trainings.value)
                // Reminders are rescheduled only from the cares stream and only on Success.
                // Loading or error states leave existing reminders untouched.
                if (it is ViewState.Success) {
                    CareReminderScheduler.scheduleCareReminders(applicationContext, userKey, it.value)
                }
            }
            userViewModel.trainings.observe(this@UserActivity) {
                worksViewModel.update(userKey, null, userViewModel.animalsAccess.value, userViewModel.cares.value, userViewModel.trainings.value)
            }
            userViewModel.animalsAccess.observe(this@UserActivity) {
                worksViewModel.update(userKey, null, userViewModel.animalsAccess.value, userViewModel.cares.value, userViewModel.trainings.value)
            }
            userViewModel.shareRequests.observe(this@UserActivity) {
                updateNotificationBadge()
            }
            // A non-null value shows the loading overlay with its texts, null hides it
            userViewModel.loading.observe(this@UserActivity) {
                it?.run {
                    findViewById<LinearLayout>(R.id.linearLayoutActivityLoading).findViewById<TextView>(R.id.textViewActivityProgressTitle).text =
                        it.title
                    findViewById<LinearLayout>(R.id.linearLayoutActivityLoading).findViewById<TextView>(R.id.textViewActivityProgressContent).text =
                        it.content ?: getString(R.string.pleas_wait)
                    findViewById<LinearLayout>(R.id.linearLayoutActivityLoading).visibility = View.VISIBLE
                } ?: run {
                    findViewById<LinearLayout>(R.id.linearLayoutActivityLoading).visibility = View.GONE
                }
            }
            // Safe to force here because setSupportActionBar was called with the toolbar above.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.WHITE)
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = navigationIcon
            findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.GONE
            findViewById<ImageView>(R.id.imageViewIconEkism).visibility = View.VISIBLE

            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                FragmentNavigator.showUserProfile(this@UserActivity, userKey)
            }
            // Only on first creation. After recreation the fragment manager restores the
            // container's fragment, and adding another would stack a second root.
            if (supportFragmentManager.findFragmentById(R.id.framelayout_container) == null) {
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.framelayout_container, AnimalsFragment(), "AnimalsFragment")
                    addToBackStack(null)
                    commit()
                }
            }
            // Makes the toolbar match whichever fragment is in the container. After a restore that
            // may be a non-root fragment, overriding the root look set just above.
            refreshData()
            // Runs after the layout and the root fragment are set up, so a care opened from a
            // reminder is placed on top of them. After recreation the restored back stack already
            // holds it.
            if (savedInstanceState == null) intent?.run { handleIntent(this) }
        }
    }

    /**
     * A reminder tapped while this activity is already running arrives here. There is no
     * saved-state check, because nothing has been restored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run { handleIntent(this) }
    }

    override fun onStart() {
        super.onStart()
        (application as MyApplication).fetchMarketExchange()
    }

    override fun refreshData() {
        super.refreshData()
        val fragment = supportFragmentManager.findFragmentById(R.id.framelayout_container)
        // An empty container is treated like the root, so it gets the white toolbar.
        if (fragment !is AnimalsFragment && fragment != null) {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(roseColor)
            findViewById<Toolbar>(R.id.toolbar).navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.vec_arrowback_blue)!!
            findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageViewIconEkism).visibility = View.GONE
            // The menu item may not exist yet if the options menu hasn't been created, hence the
            // safe call.
            userShareRequestsMenuItem?.isVisible = false
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        } else {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.WHITE)
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = navigationIcon
            findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.GONE
            findViewById<ImageView>(R.id.imageViewIconEkism).visibility = View.VISIBLE
            userShareRequestsMenuItem?.isVisible = true
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                FragmentNavigator.showUserProfile(
                    this,
                    userKey
                )
            }
        }
    }

    // Opens the care whose id was passed as an intent extra
    fun handleIntent(intent: Intent) {
        // A blank id is treated like a missing one, so nothing is opened.
        val careId = intent.getStringExtra(CareReminderScheduler.getCareIdExtraKey())?.takeIf { it.isNotBlank() }
        careId?.let {
            // A single read: a missing node, or a snapshot Care.from can't parse, opens nothing.
            // Cancellation is ignored, so a failed read is silent.
            getUserCareRef(database, userKey, it).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Care.from(dataSnapshot)?.let {
                            FragmentNavigator.showWork(this@UserActivity, it)
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }

    }

    fun openAnimal(userAnimalsAccess: UserAnimalsAccess) {
        val animalId = userAnimalsAccess.animalId
        val name = userAnimalsAccess.name
        val mainPhoto = userAnimalsAccess.mainPhoto
        Timber.tag("onViewAnimalClick").d("animalId=$animalId")
        startActivity(
            AnimalActivity.createIntent(
                this,
                animalId,
                name,
                userAnimalsAccess.hasAccess(userKey, UserAnimalsAccess.Companion.AccessLevel.OWNER),
                mainPhoto
            )
        )
        // Replaces the default transition with a left slide for the new activity.
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
    }

    // Shows the number of share requests still waiting for an answer
    fun updateNotificationBadge() {
        // Skipped when the menu item isn't created yet or has no action view to hold the counter.
        userShareRequestsMenuItem?.takeIf { it.actionView != null }?.run {
            // Null, loading or error states count as zero waiting. Example: three requests, two of
            // them WAITING, give the text "2" and a visible badge. With none waiting the text is
            // "0" but the badge is INVISIBLE, so it still keeps its space.
            val waiting = userViewModel.shareRequests.value?.let { shareRequests ->
                (shareRequests as? ViewState.Success)?.value?.filter {
                    it.status == ShareRequest.ShareStatus.WAITING
                }
                    ?: emptyList()
            } ?: emptyList()
            actionView.findViewById<TextView>(R.id.notif_count)?.apply {
                text = waiting.size.toString()
                visibility = if (waiting.isEmpty()) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Built lazily on first use, after the activity context exists, and tinted with roseColor. The
     * same instance serves the root toolbar in both onCreate and refreshData.
     */
    private val navigationIcon by lazy {
        ContextCompat.getDrawable(
            this,
            R.drawable.vec_powered_blue
        )!!.apply {
            applySrcAtopColorFilter(roseColor)
        }
    }
}
