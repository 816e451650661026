/*
 * Opens the app's screens by swapping fragments into the single container view of a BaseActivity,
 * one method per destination. Nearly every method first checks the fragment currently on top and
 * does nothing if it is already of the target type, so repeated taps don't stack duplicate
 * screens. Most of them then go through commitFragment, which replaces the container, applies
 * slide animations and records a back-stack entry under a string tag. The image viewer and the
 * market message screen are shown with show() instead, and a few destinations also require a
 * loaded user profile, the ad's owner or a non-empty id.
 */
package com.mirivia.ekismid.utilities

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.WorkType
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.AnimalUser
import com.mirivia.ekismid.model.Training
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.message.MessageTo
import com.mirivia.ekismid.animalform.AnimalFormFragment
import com.mirivia.ekismid.animal.intervenants.AnimalIntervenantsFragment
import com.mirivia.ekismid.profile.form.UserProfileFormFragment
import com.mirivia.ekismid.care.CareFormFragment
import com.mirivia.ekismid.training.form.TrainingFormFragment
import com.mirivia.ekismid.access.CalendarFragment
import com.mirivia.ekismid.access.CalendarFragment.DisplayWorkType
import com.mirivia.ekismid.userprofile.UserProfileFragment
import com.mirivia.ekismid.images.ImagesFragment
import com.mirivia.ekismid.images.WorkDetailsFragment
import com.mirivia.ekismid.markets.MarketDetailFragment
import com.mirivia.ekismid.markets.MarketMessageFragment
import com.mirivia.ekismid.markets.MarketsFavoritesFragment
import com.mirivia.ekismid.markets.MarketsFragment
import com.mirivia.ekismid.markets.MyMarketsFragment
import com.mirivia.ekismid.market.form.MarketFormFragment
import com.mirivia.ekismid.fragments.user.ShareRequestFragment
import com.mirivia.ekismid.fragments.AnimalShareFragment
import com.mirivia.ekismid.fragments.ShareManagerFragment
import com.mirivia.ekismid.util.currentFragment
import java.util.ArrayList
import java.util.Date

/**
 * Holds no state of its own: each call takes the activity whose fragment manager it works on, so
 * the methods can be called in any order.
 */
object FragmentNavigator {

    // Replaces the container content with a slide animation and adds it to the back stack
    private fun commitFragment(activity: BaseActivity, fragment: Fragment, tag: String) {

        val fragmentTransaction = activity.supportFragmentManager.beginTransaction();
        // The first pair animates the forward replace and the second pair runs when Back pops this
        // entry, so the screens slide one way going in and the other way coming back.
        fragmentTransaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        fragmentTransaction.replace(R.id.framelayout_container, fragment, tag)
        // Because the replace is added to the back stack, Back restores the previous fragment
        // instead of leaving the activity.
        fragmentTransaction.addToBackStack(tag)
        // commit() only schedules the transaction, so the new fragment is not yet in place when
        // this method returns.
        fragmentTransaction.commit()
    }

    fun showIntervenantsForm(activity: BaseActivity, animalId: String, animalName: String) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        // Checking the type only blocks a second intervenants screen directly on top; the same
        // screen deeper in the back stack does not block a new one.
        if (currentFragment !is AnimalIntervenantsFragment) {
            val intervenantsFragment = AnimalIntervenantsFragment()
            val arguments = Bundle()
            intervenantsFragment.arguments = arguments
            commitFragment(activity, intervenantsFragment, "IntervenantsFormFragment")
        }
    }

    fun showAnimalProfileForm(activity: BaseActivity, animalId: String, animalName: String) {
        // The profile comes from the activity's user view model and can be null when it holds no
        // value yet; in that case nothing is opened.
        val userState = activity.userViewModel.profile.value
        if (userState != null) {
            // Only a Success state carrying a non-null profile yields the names the form needs, so
            // any other state makes the call a silent no-op.
            val userProfile: UserProfileExtended? =
                if (userState is ViewState.Success && userState.value != null) {
                    userState.value
                } else {
                    null
                }
            if (userProfile != null) {
                val currentFragment = activity.supportFragmentManager.currentFragment()
                if (currentFragment !is AnimalFormFragment) {
                    // The form gets the animal's id and name together with the current user's
                    // first and last name.
                    val fragment = AnimalFormFragment.newInstance(
                        animalId,
                        animalName,
                        userProfile.firstName,
                        userProfile.lastName
                    )
                    commitFragment(activity, fragment, "AnimalProfileFormFragment")
                }
            }
        }
    }

    fun showWorkSchedule(
        activity: BaseActivity,
        workType: DisplayWorkType,
        date: Date?
    ) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        if (currentFragment !is CalendarFragment) {
            // The tag comes from CalendarFragment itself, and the date may be null.
            commitFragment(
                activity,
                CalendarFragment.newInstance(workType, date),
                CalendarFragment.getFragmentTag()
            )
        }
    }

    fun showFavoritesMarkets(activity: BaseActivity) {
        val fragment = activity.supportFragmentManager.currentFragment()
        if (fragment !is MarketsFavoritesFragment) {
            commitFragment(activity, MarketsFavoritesFragment(), "FavoritesMarketsFragment")
        }
    }

    fun showImages(
        activity: BaseActivity,
        pathStorageReferences: ArrayList<String>,
        imagePosition: Int
    ) {
        val fragment = activity.supportFragmentManager.currentFragment()
        if (fragment !is ImagesFragment) {
            val imagesFragment = ImagesFragment.newInstance(imagePosition, pathStorageReferences)
            // show() is used instead of commitFragment, so this screen gets none of that method's
            // slide animations or its back-stack entry under the given tag.
            imagesFragment.show(activity.supportFragmentManager, "ImagesFragment")
        }
    }

    fun showMarket(activity: BaseActivity, animalId: String) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        if (currentFragment !is MarketDetailFragment) {
            commitFragment(activity, MarketDetailFragment.newInstance(animalId), "MarketFragment")
        }
    }

    fun showMarketMessage(activity: BaseActivity, subject: String, to: MessageTo) {
        // There is no check on the current fragment here, so each call shows a new message screen
        // even if one is already open.
        MarketMessageFragment.newInstance(subject, to)
            .show(activity.supportFragmentManager, "MarketMessageFragment")
    }

    /**
     * This destination is only reachable from a UserActivity, not from any BaseActivity.
     */
    fun showMarkets(activity: UserActivity) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        if (currentFragment !is MarketsFragment) {
            commitFragment(activity, MarketsFragment(), "MarketsFragment")
        }
    }

    fun showMyMarkets(activity: BaseActivity) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        if (currentFragment !is MyMarketsFragment) {
            commitFragment(activity, MyMarketsFragment(), "MyMarketsFragment")
        }
    }

    fun showMarketAdList(activity: BaseActivity) {
        val fragment = activity.supportFragmentManager.currentFragment()
        // The form opens with an empty ad state, meaning a new ad. It shares its type guard with
        // showOwnMarketAd, so an open form of either kind blocks both methods.
        if (fragment !is MarketFormFragment) {
            commitFragment(
                activity,
                MarketFormFragment.newInstance(MarketAdState.EmptyAdState()),
                MarketFormFragment.getLogTag()
            );
        }
    }

    fun showShareManager(
        activity: AnimalActivity,
        animalUser: AnimalUser,
        isNewShareRequest: Boolean
    ) {
        val fragment = activity.supportFragmentManager.currentFragment()
        if (fragment !is ShareManagerFragment) {
            commitFragment(
                activity,
                ShareManagerFragment.newInstance(animalUser, isNewShareRequest),
                "ShareManagerFragment"
            )
        }
    }

    fun showShareList(activity: BaseActivity) {
        val fragment = activity.supportFragmentManager.currentFragment()
        if (fragment !is AnimalShareFragment) {
            commitFragment(activity, AnimalShareFragment(), "ShareListFragment")
        }
    }

    fun showOwnMarketAd(activity: BaseActivity, marketAd: MarketAd) {
        // Only the ad's owner gets the edit form
        if (marketAd.user.id == activity.userKey) {
            val fragment = activity.supportFragmentManager.currentFragment()
            // Both kinds of ad form use MarketFormFragment's log tag as the transaction and
            // back-stack tag.
            if (fragment !is MarketFormFragment) {
                commitFragment(
                    activity,
                    MarketFormFragment.newInstance(MarketAdState.LoadedAdState(marketAd)),
                    MarketFormFragment.getLogTag()
                )
            }
        }
    }

    fun showUserProfile(activity: BaseActivity, userId: String) {
        // When the id is empty the method returns without navigating.
        if (TextUtils.isEmpty(userId)) {
            return
        } else {
            val fragment = activity.supportFragmentManager.currentFragment()
            if (fragment !is UserProfileFragment) {
                commitFragment(
                    activity,
                    UserProfileFragment.newInstance(userId),
                    "UserProfileFragment"
                )
            }
        }
    }

    fun showUserProfileForm(activity: BaseActivity) {
        val currentFragment = activity.supportFragmentManager.currentFragment()
        if (currentFragment !is UserProfileFormFragment) {
            commitFragment(activity, UserProfileFormFragment(), "UserProfileForm")
        }
    }

    fun showUserShareRequest(activity: UserActivity) {
        // This looks the fragment up directly by the container id; when the container is empty the
        // result is null and the share request screen is opened.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.framelayout_container)
        if (fragment == null || fragment !is ShareRequestFragment) {
            commitFragment(activity, ShareRequestFragment(), "UserShareRequestFragment")
        }
    }

    fun showWork(activity: BaseActivity, work: Work) {
        val fragment = activity.supportFragmentManager.currentFragment()
        if (fragment !is WorkDetailsFragment) {
            // Inside an AnimalActivity the animal's key and name come from the activity. Elsewhere
            // they come from the work's animal profile, which must be set or the !! throws.
            val animal: String? = if (activity is AnimalActivity) {
                activity.animalKey;
            } else {
                work.animalProfile!!.id
            }
            val animalName: String? = if (activity is AnimalActivity) {
                activity.animalName;
            } else {
                work.animalProfile!!.name
            }
            // Any work that is not a Training counts as care, so a Training gives TRAINING and
            // every other Work gives CARE.
            val workType: WorkType =
                if (work is Training) {
                    WorkType.TRAINING
                } else {
                    WorkType.CARE
                }

            // Whichever source was used, the animal key and name must both be non-null here,
            // because the !! throws before any transaction starts.
            commitFragment(
                activity,
                WorkDetailsFragment.newInstance(workType, work.id, animal!!, animalName!!),
                "WorkFragment"
            )
        }
    }

    fun showWorkForm(
        activity: BaseActivity,
        animalId: String,
        animalName: String,
        workId: String,
        workType: WorkType,
        isNew: Boolean
    ) {
        val fragment = activity.supportFragmentManager.currentFragment()
        // Either form type on top blocks both kinds: with a care form showing, a request for a
        // training form is ignored too.
        if (fragment !is TrainingFormFragment && fragment !is CareFormFragment) {
            // Only TRAINING and CARE lead to a form, and any other WorkType value opens nothing.
            when (workType) {
                WorkType.TRAINING ->
                    commitFragment(
                        activity,
                        TrainingFormFragment.newInstance(animalId, animalName, workId, isNew),
                        "TrainingFormFragment"
                    )

                WorkType.CARE ->
                    commitFragment(
                        activity,
                        CareFormFragment.newInstance(animalId, animalName, workId, isNew),
                        "CareFormFragment"
                    )

                else -> {}
            }
        }
    }
}
