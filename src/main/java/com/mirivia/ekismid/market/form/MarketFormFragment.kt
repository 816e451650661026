/*
 * Hosts a multi-step form for a market ad inside a child container, and builds a
 * MarketFormViewModel from the host activity's user key, its loaded profile and a MarketAdState.
 * That state comes from the fragment arguments or from saved instance state. Child screens go on
 * the child back stack, and isEnabled pops them one at a time until the main form is on top. Ads
 * are submitted through updateOrNewMarketAd on two paths: a euro exchange change, and the
 * publication dialog's result, which can also start a subscription flow. On success, both paths
 * call popStackUntilSpecificFragment with this fragment's tag and then show the saved market
 * entry.
 */
package com.mirivia.ekismid.market.form

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.FieldError
import com.mirivia.ekismid.FieldLabel
import com.mirivia.ekismid.MarketFormViewModel
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.PublicationPeriod
import com.mirivia.ekismid.R
import com.mirivia.ekismid.Selectable
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.market.MarketEuroExchange
import com.mirivia.ekismid.markets.MarketPublicationFragment
import com.mirivia.ekismid.util.currentFragment
import com.mirivia.ekismid.util.popStackUntilSpecificFragment
import com.mirivia.ekismid.utilities.FragmentNavigator
import timber.log.Timber

class MarketFormFragment : Fragment(), Selectable {

    companion object {
        private val TAG = "MarketFormFragment"
        private val STATE_KEY = "marketFormState"
        fun getLogTag(): String = TAG

        /**
         * Stores the state under STATE_KEY. onCreate reads it back from here unless a saved-state
         * bundle is present, and it requires these arguments to exist.
         */
        fun newInstance(marketFormState: MarketAdState): MarketFormFragment {
            val fragment = MarketFormFragment()
            val bundle = Bundle().apply {
                putSerializable(STATE_KEY, marketFormState)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Its create runs during the ViewModelProvider.get call in onCreate, after activity and
     * marketFormState are assigned, which the owner lookups below depend on. When the fragment's
     * store already holds a MarketFormViewModel, get returns that instance and create is not
     * called.
     */
    private class MarketFormViewModelFactory internal constructor(
        private val viewModelClass: Class<out ViewModel>,
        private val owner: MarketFormFragment
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Accepts MarketFormViewModel or any of its supertypes; any other requested class
            // throws.
            if (!modelClass.isAssignableFrom(viewModelClass)) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }
            val userId = owner.requireEkismActivity().userKey
            val userProfile = owner.requireEkismActivity().userViewModel.profile.value
            // Passes a profile only when the user view model holds ViewState.Success with a
            // non-null value; a null, loading or failed state gives a null profile.
            val profile = if (userProfile != null && userProfile is ViewState.Success && userProfile.value != null) {
                userProfile.value
            } else {
                null
            }
            @Suppress("UNCHECKED_CAST")
            return MarketFormViewModel(userId, profile, owner.getFormState()) as T
        }
    }

    private lateinit var marketFormState: MarketAdState
    private lateinit var marketFormViewModel: MarketFormViewModel
    /**
     * Cached in onCreate as a BaseActivity; it serves as the context for submissions and as the
     * source of the user view model.
     */
    private lateinit var activity: BaseActivity

    private fun requireEkismActivity() = activity

    private fun getFormState() = marketFormState

    /**
     * Each child replaces the container and adds a back-stack entry named by its tag, so the pop
     * in isEnabled returns to the previous child with the reverse slide animations.
     */
    fun showChildFragment(fragment: Fragment, tag: String) {
        val fr = childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.framelayout_container, fragment, tag)
            .addToBackStack(tag)

        fr.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the fragment's own field, which is assigned only in onCreate. The state checked in
        // onActivityResult is read from the view model instead.
        outState.putSerializable(STATE_KEY, this.marketFormState)
    }

    /**
     * Only logs validation errors; nothing is shown to the user on this path.
     */
    private object EuroChangeErrorLogger {
        fun logErrors(errors: List<FieldError<FieldLabel.PredefinedLabel>>) {
            Timber.tag("MarketForm").e(errors.toString())
        }
    }

    /**
     * Submits with a null adDuration, so on success the market entry is shown but no subscription
     * flow is started. Loading changes are forwarded to the activity's user view model.
     */
    fun onMarketEuroChange(marketEuroChange: MarketEuroExchange) {
        this.marketFormViewModel.updateOrNewMarketAd(
            context = activity,
            marketEuroExchange = marketEuroChange,
            adDuration = null,
            onErrorFound = EuroChangeErrorLogger::logErrors,
            onSuccess = { animalId, _ ->
                val fm: FragmentManager = requireEkismActivity().supportFragmentManager
                fm.popStackUntilSpecificFragment(MarketFormFragment.getLogTag(), true, true)
                FragmentNavigator.showMarket(requireEkismActivity(), animalId)

            },
            onLoadingStateChanged = { profile ->
                requireEkismActivity().userViewModel.setLoading(profile)
            },
        )
    }


    private object SubmitErrorLogger {
        fun logErrors(errors: List<FieldError<FieldLabel.PredefinedLabel>>) {
            Timber.tag("MarketForm").e(errors.toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated fragment gets its child stack restored by the child manager, so the main
        // form is added only when nothing is shown yet.
        if (childFragmentManager.currentFragment() == null) {
            showChildFragment(MarketFormMainFragment(), "MarketFormMainFragment")
        }
        activity.setEditProfileEnabled(false)
    }

    /**
     * Returns true after popping one entry when a child other than MarketFormMainFragment is on top;
     * returns false when the main form or nothing is shown.
     */
    override fun isEnabled(): Boolean {
        val t = childFragmentManager.currentFragment()
        // For example, with the stack main then a detail child, back pops the detail and returns
        // true; with only the main form, it returns false and back is handled elsewhere.
        if (t != null && t !is MarketFormMainFragment) {
            childFragmentManager.popBackStack()
            return true
        } else {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the publication dialog's result, and only while the form is still
        // EmptyAdState.
        if (requestCode == MarketPublicationFragment.RESULT_PUBLICATION && resultCode == Activity.RESULT_FIRST_USER) {
            if (marketFormViewModel.marketFormState is MarketAdState.EmptyAdState) {
                val marketExchange =
                    (activity.application as MyApplication).marketExchange ?: return

                val publicationType: AdDuration =
                    data!!.getSerializableExtra(MarketPublicationFragment.INTENT_PUBLICATION_TYPE) as AdDuration
                Timber.tag("publicationType").d(publicationType.toString())

                marketFormViewModel.updateOrNewMarketAd(
                    context = activity,
                    marketEuroExchange = marketExchange,
                    adDuration = publicationType,
                    onErrorFound = SubmitErrorLogger::logErrors,
                    onSuccess = { animalId, duration ->
                        val fm: FragmentManager = requireEkismActivity().supportFragmentManager
                        fm.popStackUntilSpecificFragment(
                            MarketFormFragment.getLogTag(),
                            true,
                            true
                        )

                        FragmentNavigator.showMarket(
                            requireEkismActivity(),
                            animalId
                        )
                        val billingObserver =
                            (requireEkismActivity() as UserActivity).billingLifecycleObserver

                        when (duration) {
                            AdDuration.DAYS30 -> {
                                billingObserver.startMarketSubscriptionFlow(
                                    PublicationPeriod.DAYS30,
                                    animalId
                                )
                            }

                            AdDuration.DAYS60 -> {
                                billingObserver.startMarketSubscriptionFlow(
                                    PublicationPeriod.DAYS60,
                                    animalId
                                )
                            }

                            else -> {}
                        }
                    },
                    onLoadingStateChanged = { profile ->
                        requireEkismActivity().userViewModel.setLoading(profile)
                    },
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        // Saved state takes precedence over the arguments; without either, the !! throws.
        val arguments: Bundle = savedInstanceState ?: this.arguments!!
        marketFormState = arguments.getSerializable(STATE_KEY) as MarketAdState
        val viewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)

        // Scoped to this fragment, so it survives configuration changes; the factory reads
        // marketFormState and activity, which are assigned above.
        this.marketFormViewModel = ViewModelProvider(
            this,
            MarketFormViewModelFactory(MarketFormViewModel::class.java, this)
        )
            .get(MarketFormViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Passes attachToRoot as false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_market_form, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
