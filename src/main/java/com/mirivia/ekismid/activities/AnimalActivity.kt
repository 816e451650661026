/*
 * Shows a single animal's screen: a collapsing toolbar with the animal's photo as its header, and
 * an AnimalFragment below it. onCreate reads the animal key, name, photo and owner flag from saved
 * state or the launching intent. It then builds an AnimalViewModel for that key, wires the
 * observers and the toolbar, and adds the fragment. Observers on cares, trainings and the user's
 * animal access each send all three current values to worksViewModel.update. The animalLiveData
 * observer keeps the name, title, horse flag and header photo current. Fragments read and change
 * this state through the public getters and setters.
 */
package com.mirivia.ekismid.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.AnimalViewModel
import com.mirivia.ekismid.BillingLifecycleObserver
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.fragments.AnimalFragment
import com.mirivia.ekismid.util.getAnimalRef
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.utilities.ImageLoader
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

class AnimalActivity : BaseActivity() {
    /**
     * Assigned once in onCreate, before the view model is requested; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var animalKey: String
        private set
    /**
     * Starts from the extras and is replaced when the loaded animal has a different non-blank
     * name; it is saved so it survives recreation.
     */
    lateinit var animalName: String
        private set
    /**
     * Name of the photo file under animals/<animalKey> in storage; null or blank means no header
     * image is loaded.
     */
    private var mainPhoto: String? = null
    private var isUserOwnerOfAnimal: Boolean = false
    /**
     * Stays false until the first successful animal load; it is not saved, so after recreation it
     * waits for the live data again.
     */
    var isAHorse: Boolean = false
        private set
    private lateinit var mAnimalViewModel: AnimalViewModel
    /**
     * Built on first access in onCreate; it recolors the toolbar gradient drawable from partly
     * transparent black to fully transparent.
     */
    val backgroundGradient: Drawable by lazy {
        val background = ContextCompat.getDrawable(this, R.drawable.gradient_toolbar) as GradientDrawable
        background.colors = intArrayOf(
            Color.parseColor("#66000000"),
            Color.parseColor("#00000000")
        )
        background
    }

    /**
     * Keyed by view id so each findViewById lookup runs only once for the life of the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * AnimalFragment is the first back stack entry, so a count of 1 means only it is left; popping
     * it would empty the container, so the activity finishes instead.
     */
    override fun onBackPressed() {
        val fm: FragmentManager = supportFragmentManager
        if (fm.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finishWithSlideOut()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Nothing below works without a signed-in user; the base class has then finished the
        // activity, so onCreate stops here.
        userKey = auth.currentUser?.uid ?: return

        // Registered with the lifecycle so it receives this activity's lifecycle events.
        billingLifecycleObserver = BillingLifecycleObserver(this, null, unlockAnimalSkuDetailsViewModel)
        lifecycle.addObserver(billingLifecycleObserver)

        setContentView(R.layout.activity_animal)

        // Saved state wins over the intent; the !! throws if the key or name is missing.
        if (savedInstanceState != null) {
            animalKey = savedInstanceState.getString(EXTRA_ANIMAL_ID)!!
            animalName = savedInstanceState.getString(EXTRA_ANIMAL_NAME)!!
            mainPhoto = savedInstanceState.getString(EXTRA_MAIN_PHOTO)
            isUserOwnerOfAnimal = savedInstanceState.getBoolean(EXTRA_IS_OWNER)
        } else {
            animalKey = intent.getStringExtra(EXTRA_ANIMAL_ID)!!
            animalName = intent.getStringExtra(EXTRA_ANIMAL_NAME)!!
            mainPhoto = intent.getStringExtra(EXTRA_MAIN_PHOTO)
            isUserOwnerOfAnimal = intent.getBooleanExtra(EXTRA_IS_OWNER, false)
        }

        // keepSynced asks the database client to keep this animal's node synced locally while the
        // app runs.
        val animalRef = getAnimalRef(database, animalKey)
        animalRef.keepSynced(true)

        // The factory reads the key through animalKey, so animalKey must be assigned above
        // before the view model is first requested.
        mAnimalViewModel = ViewModelProvider(this, AnimalViewModelFactory(AnimalViewModel::class.java, this)).get(AnimalViewModel::class.java)

        // Any change of treatments, works or access rights refreshes the works list
        mAnimalViewModel.cares.observe(this, {
            // Any of the three values may still be null if its source has not emitted yet.
            worksViewModel.update(userKey=userKey, animalKey=animalKey, userAccessViewState = userViewModel.animalsAccess.value, caresViewState = mAnimalViewModel.cares.value, trainingsViewState = mAnimalViewModel.trainings.value)
        })

        mAnimalViewModel.trainings.observe(this, {
            worksViewModel.update(userKey=userKey, animalKey=animalKey, userAccessViewState = userViewModel.animalsAccess.value, caresViewState = mAnimalViewModel.cares.value, trainingsViewState = mAnimalViewModel.trainings.value)
        })

        userViewModel.animalsAccess.observe(this, {
            worksViewModel.update(userKey=userKey, animalKey=animalKey, userAccessViewState = userViewModel.animalsAccess.value, caresViewState = mAnimalViewModel.cares.value, trainingsViewState = mAnimalViewModel.trainings.value)
        })

        mAnimalViewModel.animalLiveData.observe(this, {
            // Any other ViewState is ignored and leaves the screen unchanged.
            if (it is ViewState.Success) {
                it.value?.let { animal ->
                    val name = animal.name
                    // The title is set only while AnimalFragment fills the container, so another
                    // fragment's title is not overwritten; animalName is updated either way.
                    if (name.isNotBlank() && name != animalName) {
                        animalName = name
                        val fragment = supportFragmentManager.findFragmentById(R.id.framelayout_container)
                        if (fragment != null ) {
                            if (fragment is AnimalFragment) {
                                setToolbarTitle(animalName)
                            }
                        }
                    }
                    isAHorse = animal.isAHorse()
                    val photo = animal.mainPhoto
                    if (photo != null) {
                        // Comparing with mainPhoto avoids reloading the image already loaded from
                        // the extras in onCreate.
                        if (photo.isNotBlank() && photo != mainPhoto) {
                            mainPhoto = photo
                            val mainPhotoRef = this@AnimalActivity.storage.reference.child("animals").child(animalKey).child(photo)
                            ImageLoader.loadImage(mainPhotoRef, findCachedView(R.id.imageViewToolbar) as ImageView)
                        }
                    }
                } ?: run {
                    // A Success with no animal means there is nothing to show, so the screen
                    // closes.
                    finish()
                }
            }
        })
        val toolbar = findCachedView(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // The toolbar image is 3/4 of the screen width high
        (findCachedView(R.id.imageViewToolbar) as ImageView).layoutParams = (((findCachedView(R.id.imageViewToolbar) as ImageView ).layoutParams) as CollapsingToolbarLayout.LayoutParams).apply {
            // For example, a screen 1080 px wide gives a header 810 px high.
            height = resources.displayMetrics.run { widthPixels * 3 / 4 }
        }
        findCachedView(R.id.viewBackgroundGradient).background = backgroundGradient

        supportActionBar?.setDisplayShowTitleEnabled(false)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setCollapsedTitleTextAppearance(R.style.CollapsedAppBar)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setScrimVisibleHeightTrigger(Helpers.dpToPx(this, 70))
        val firaSansOsReg = ResourcesCompat.getFont(this, R.font.firasans_regular)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setCollapsedTitleTypeface(firaSansOsReg)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setExpandedTitleTypeface(firaSansOsReg)
        (findCachedView(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            val fm: FragmentManager = supportFragmentManager
            if (fm.backStackEntryCount > 1) {
                onBackPressed()
            } else {
                finishWithSlideOut()
            }
        }
        (findCachedView(R.id.toolbar) as Toolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_symbolic)!!


        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).isTitleEnabled = true
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setBackgroundColor(Color.WHITE)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setContentScrimColor(blueColor)
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).setStatusBarScrimColor(Color.WHITE)

        // Shows the known photo at once, before the animal live data delivers; null or blank skips
        // loading.
        mainPhoto?.takeIf { it.isNotBlank() }?.let {
            val mainPhotoRef = this@AnimalActivity.storage.reference.child("animals").child(animalKey).child(it)
            ImageLoader.loadImage(mainPhotoRef, findCachedView(R.id.imageViewToolbar) as ImageView)
        }

        // After recreation the restored back stack already holds the fragment, so it is added only
        // on a fresh start.
        if (supportFragmentManager.backStackEntryCount == 0) {
            supportFragmentManager.beginTransaction().replace(R.id.framelayout_container, AnimalFragment(), "AnimalFragment").addToBackStack("AnimalFragment").commit()
        }
    }

    /**
     * Both the enter and exit animations are slide-right, set just before finishing.
     */
    private fun finishWithSlideOut() {
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
        finish()
    }

    /**
     * Written under the same keys that the saved-state branch of onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_ANIMAL_ID, animalKey)
        outState.putString(EXTRA_ANIMAL_NAME, animalName)
        outState.putString(EXTRA_MAIN_PHOTO, mainPhoto)
        outState.putBoolean(EXTRA_IS_OWNER, isUserOwnerOfAnimal)
    }

    fun getMainPhoto(): String? {
        return mainPhoto
    }

    fun isUserOwnerOfAnimal(): Boolean {
        return isUserOwnerOfAnimal
    }

    fun getIsAHorse(): Boolean {
        return isAHorse
    }

    /**
     * Exposes the same instance the observers above use, for fragments that need the animal data.
     */
    val animalViewModel: AnimalViewModel get() = mAnimalViewModel

    fun collapseAppBar() {
        (findCachedView(R.id.appbar_animal) as AppBarLayout).setExpanded(false)
    }

    /**
     * Changing mainPhoto also changes the value the live data observer compares against, so a
     * matching photo will not be reloaded.
     */
    fun setMainPhoto(photo: String?) {
        mainPhoto = photo
    }

    fun setAnimalName(name: String) {
        animalName = name
    }

    fun setAHorse(horse: Boolean) {
        isAHorse = horse
    }

    /**
     * The title goes on the collapsing layout, because the action bar's own title display is
     * turned off in onCreate.
     */
    override fun setToolbarTitle(title: String) {
        (findCachedView(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout).title = title
    }

    fun findCachedView(id: Int): View {
        return viewCache.getOrPut(id) { findViewById(id) }
    }

    /**
     * Whatever class is requested, the factory builds an AnimalViewModel for activity.animalKey;
     * the check only rejects requests that are not AnimalViewModel or one of its supertypes.
     */
    private class AnimalViewModelFactory(private val viewModelClass: Class<*>, private val activity: AnimalActivity) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            if (!modelClass.isAssignableFrom(viewModelClass)) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }
            return AnimalViewModel(animalId = activity.animalKey) as T
        }
    }

    companion object {
        private const val EXTRA_ANIMAL_ID = "animalId"
        private const val EXTRA_ANIMAL_NAME = "animalName"
        private const val EXTRA_MAIN_PHOTO = "mainPhoto"
        private const val EXTRA_IS_OWNER = "isUserOwnerOfAnimal"

        /**
         * Puts the extras that onCreate reads on a fresh start; a null mainPhoto leaves the header
         * empty until the live data supplies one.
         */
        fun createIntent(userActivity: UserActivity, animalId: String, animalName: String, isUserOwnerOfAnimal: Boolean, mainPhoto: String?): Intent = Intent(userActivity, AnimalActivity::class.java).apply {
            putExtra(EXTRA_ANIMAL_ID, animalId)
            putExtra(EXTRA_ANIMAL_NAME, animalName)
            putExtra(EXTRA_MAIN_PHOTO, mainPhoto)
            putExtra(EXTRA_IS_OWNER, isUserOwnerOfAnimal)
        }
    }
}
