/*
 * Base for screens that need a signed-in user. It sets up the shared view models, answers
 * animal-access questions from the user's access map, and manages three action-bar items. The
 * three items are edit profile, animal sharing and share requests. onCreate must find a Firebase
 * user before any lateinit member is read; without one the activity finishes and those members
 * stay unset. Menu taps go to the fragment in the main container or to the sharing screens, and
 * every back-stack change hides the keyboard and calls the refreshData hook.
 */
package com.mirivia.ekismid.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.AnimalRepository
import com.mirivia.ekismid.BillingLifecycleObserver
import com.mirivia.ekismid.WorksViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.SkuDetailsViewModel
import com.mirivia.ekismid.UnlockType
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.contracts.Refreshable
import com.mirivia.ekismid.fragments.AnimalShareFragment
import com.mirivia.ekismid.fragments.AnimalFragment
import com.mirivia.ekismid.fragments.user.AnimalsFragment
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.util.formatPriceWithCurrency
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.Helpers
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener,
    AnimalRepository {

    // UI
    private var editProfileMenuItem: MenuItem? = null
    protected var userShareRequestsMenuItem: MenuItem? = null
        private set
    private var animalSharingMenuItem: MenuItem? = null
    /**
     * These flags remember visibility requested before the menu exists; onCreateOptionsMenu
     * applies them and the setters below update both flag and item.
     */
    private var editProfileEnabled = false
    private var animalSharingEnabled = false
    /**
     * Lazy so the colour is resolved on first use, once the activity has a context.
     */
    val greyLightColor by lazy { ContextCompat.getColor(this, R.color.colorGreyLight) }
    val textGreyColor by lazy { ContextCompat.getColor(this, R.color.colorTextGrey) }
    private val textTransparentGreyColor by lazy { ContextCompat.getColor(this, R.color.colorTextTransparentGrey) }
    val roseColor by lazy { ContextCompat.getColor(this, R.color.colorRose) }
    val blueColor by lazy { ContextCompat.getColor(this, R.color.colorBlue) }
    // Firebase
    val auth = FirebaseAuth.getInstance()
    val database = FirebaseDatabase.getInstance()
    val storage = FirebaseStorage.getInstance()
    val firestore = FirebaseFirestore.getInstance()

    // User Properties
    lateinit var userKey: String
    /**
     * Assigned only when a user is signed in; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userViewModel: UserDataViewModel
    protected lateinit var worksViewModel: WorksViewModel

    // Animals Unlock Dialog
    lateinit var billingLifecycleObserver: BillingLifecycleObserver
    protected lateinit var unlockAnimalSkuDetailsViewModel: SkuDetailsViewModel

    /**
     * Ownership check: a null LiveData value, a failed Result (getOrNull gives null), or an id
     * missing from the map all collapse to false through the == true comparison.
     */
    override fun containsAnimal(animalId: String): Boolean {
        return userViewModel.animalsAccess.value?.getOrNull()?.get(animalId)
            ?.hasAccess(userKey, AccessLevel.OWNER) == true
    }

    /**
     * Same lookup as containsAnimal but with the caller's access level, e.g. ANIMAL_SHARE when
     * deciding whether the share list may open.
     */
    override fun matchesFilter(animalId: String, access: AccessLevel): Boolean {
        return userViewModel.animalsAccess.value?.getOrNull()?.get(animalId)
            ?.hasAccess(userKey, access) == true
    }

    /**
     * Returns an empty list, not null, while the access map is unloaded or failed.
     */
    override fun findAnimals(access: AccessLevel): List<UserAnimalsAccess> {
        return userViewModel.animalsAccess.value?.getOrNull()?.values?.filter {
            it.hasAccess(userKey, access)
        } ?: emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no current user the activity finishes and none of the view models or the back-stack
        // listener are set up.
        auth.currentUser?.let {
            userKey = it.uid
            unlockAnimalSkuDetailsViewModel = ViewModelProvider(this)[SkuDetailsViewModel::class.java]
            userViewModel = ViewModelProvider(this)[UserDataViewModel::class.java]
            worksViewModel = ViewModelProvider(this)[WorksViewModel::class.java]
            // Registering here makes onBackStackChanged fire for every fragment transaction from
            // now on.
            supportFragmentManager.addOnBackStackChangedListener(this)
        } ?: run { finish() }
    }

     fun showAnimalPremiumDialog(animalName: String, animalId: String) {
        // Only the owner may buy the unlock; anyone else gets a logged error and no dialog.
        if (containsAnimal(animalId)) {
            // Until SKU details arrive from billing, the dialog shows a fixed fallback price
            // instead of the store price.
            val cost = unlockAnimalSkuDetailsViewModel.skuDetails.value?.let { formatPriceWithCurrency(it) } ?: "4,99€"
            MaterialDialog.Builder(this)
                .title(R.string.animal_premium_ask_title)
                .content(getString(R.string.animal_premium_ask_content, *arrayOf(animalName, cost)))
                .positiveText(R.string.buy_now)
                .onPositive { _, _ ->
                    billingLifecycleObserver.startUnlockAnimalFlow(UnlockType.CLASSIC, animalId)
                }
                .negativeText(R.string.maybe_later)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .show()
        } else {
            Timber.tag("AnimalPremium").e("this dialog should not show up if the current user is not the owner of the animal")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.actions, menu)

        // Edit Profile
        menu.findItem(R.id.action_edit_profile).apply {
            // Applies the stored flag because setEditProfileEnabled may have run before the menu
            // was inflated.
            isVisible = editProfileEnabled
            editProfileMenuItem = this
        }

        // AnimalSharing
        menu.findItem(R.id.action_animal_sharing).apply {
            isVisible = animalSharingEnabled
            val icon = icon
            icon.applySrcAtopColorFilter(-1)
            animalSharingMenuItem = this
        }

        // User share requests
        menu.findItem(R.id.action_user_share_requests).apply {

            val menuActionView = LayoutInflater.from(this@BaseActivity).inflate(R.layout.action_request_number, null)
            // mutate() gives this view its own drawable state so the tint does not spread to other
            // uses of the same resource.
            val drawable = (menuActionView.findViewById<View>(R.id.imageViewRequest) as ImageView).drawable.mutate()
            drawable.applySrcAtopColorFilter(ContextCompat.getColor(this@BaseActivity, R.color.colorGreyLight))

            actionView = menuActionView
            // This condition is only here for ClassCastException accident safety
            if (this@BaseActivity is UserActivity) {
                actionView?.setOnClickListener {
                    FragmentNavigator.showUserShareRequest(this@BaseActivity)
                }
                // In UserActivity the badge item shows only while AnimalsFragment fills the
                // container; other activities keep the menu resource's default visibility.
                isVisible = supportFragmentManager.findFragmentById(R.id.framelayout_container) is AnimalsFragment
            }
            userShareRequestsMenuItem = this
            if (this@BaseActivity is UserActivity) {
                // Runs after the item is stored so the badge update can reach
                // userShareRequestsMenuItem.
                updateNotificationBadge()
            }
        }

        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Nothing is handled when the container is empty.
        supportFragmentManager.findFragmentById(R.id.framelayout_container)?.let {
            when (item.itemId) {
                // Edit User Profile Menu Item
                R.id.action_edit_profile -> {
                    // Edit profile refreshes the current fragment, or for AnimalFragment,
                    // whichever child fragment is showing if that one is Refreshable.
                    if (it is Refreshable) {
                        it.refresh()
                    } else if (it is AnimalFragment) {
                        // AnimalFragment is not refreshable itself, so the refresh goes to its
                        // current child fragment.
                        it.childFragmentManager.findFragmentById(R.id.frameLayout_child_container).let { fragment ->
                            if (fragment is Refreshable) {
                                fragment.refresh()
                            }
                        }
                    }
                }
                // Share Menu Item
                R.id.action_animal_sharing -> {
                    // The smart cast to AnimalActivity supplies animalKey and animalName; the tap
                    // is ignored when the share screen is already open.
                    if (this is AnimalActivity && it !is AnimalShareFragment) {
                        // A user with ANIMAL_SHARE access goes to the share list; an owner without
                        // it is offered the premium unlock; anyone else gets no response.
                        if (matchesFilter(animalKey, AccessLevel.ANIMAL_SHARE)) {
                            FragmentNavigator.showShareList(this)
                        } else if (containsAnimal(animalKey)) {
                            showAnimalPremiumDialog(animalName, animalKey)
                        }
                    }
                }
                else -> { }
            }
        }

        // Always defers to the superclass result, even for the items handled above.
        return super.onOptionsItemSelected(item)

    }

    override fun onBackStackChanged() {
        Helpers.hideKeyboard(this)
        // Lets subclasses reload after a fragment is pushed or popped; the default does nothing.
        refreshData()
    }

    open fun refreshData() {}

    fun setEditProfileEnabled(isEnabled: Boolean) {
        editProfileEnabled = isEnabled
        // Null-safe so it can be called before the menu is created; the flag covers that case.
        editProfileMenuItem?.isVisible = isEnabled
    }

    fun setAnimalSharingEnabled(isEnabled: Boolean) {
        animalSharingEnabled = isEnabled
        animalSharingMenuItem?.isVisible = isEnabled
    }

    /**
     * Each concrete screen decides where its title is displayed.
     */
    abstract fun setToolbarTitle(title: String)

}
