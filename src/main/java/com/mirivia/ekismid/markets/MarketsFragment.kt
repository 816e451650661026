/*
 * Shows a list of market ads, a removable strip of active filters, and two shortcut entries for
 * favorite and own markets. onCreate gets four activity-scoped view models through the nested
 * factories and observes their LiveData. Each observer calls an update method that rereads the
 * current value and sets the adapter, empty text, loading overlay, or shortcut tint and enabled
 * state. onViewCreated installs adapters and click handlers, then calls all three update methods
 * once. The update methods reach views through requireView(), so they need the view to exist when
 * called.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.FavoriteMarketsViewModel
import com.mirivia.ekismid.MarketStatsViewModel
import com.mirivia.ekismid.MarketViewModel
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserMarketsViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.CollectionResult
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketFilter
import com.mirivia.ekismid.utilities.FragmentNavigator

/**
 * The host activity and view models are lateinit and set in onCreate, so any method that uses them
 * must run after onCreate.
 */
class MarketsFragment : Fragment() {

    /**
     * Inside this class this field shadows the Fragment's own activity property, which is why
     * onCreate calls getActivity() explicitly to fill it.
     */
    private lateinit var activity: BaseActivity
    private lateinit var marketsViewModel: MarketViewModel
    private lateinit var marketsFavoritesViewModel: FavoriteMarketsViewModel
    private lateinit var myMarketsViewModel: UserMarketsViewModel

    /**
     * The observers pass no value along; each update method reads the LiveData's current value
     * itself.
     */
    private fun onMarketsChanged() {
        updateMarketsList()
    }

    private fun onFavoritesChanged() {
        updateFavoritesFilter()
    }

    private fun onMyMarketsChanged() {
        updateMyMarketsFilter()
    }

    /**
     * Maps the markets state onto three views. A Success holding a collection fills the adapter
     * and hides the loader, showing the empty text only for an empty list. Loading clears the
     * adapter and shows the loader. A failure at either level clears the adapter and hides both. A
     * Success holding neither collection subtype changes nothing.
     */
    private fun updateMarketsList() {
        val viewState = marketsViewModel.markets.value
        if (viewState is ViewState.Success) {
            val result = viewState.value
            if (result is CollectionResult.CollectionSuccess<MarketAd>) {
                (requireView().findViewById<RecyclerView>(R.id.recyclerViewMarkets).adapter as MarketsAdapter).updateAds(result.items)
                // The empty message depends on the filters: none set gives the plain message, and
                // one or more gives the message that mentions filters. This relies on filters
                // holding a non-null list.
                if (result.items.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.textViewEmptyList).text = getString(
                            if (marketsViewModel.filters.value!!.isEmpty())
                                R.string.ads_empty_list
                            else
                                R.string.ads_empty_list_with_filters
                    )
                    requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.VISIBLE
                } else requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
            } else if (result is CollectionResult.CollectionFailure) {
                (requireView().findViewById<RecyclerView>(R.id.recyclerViewMarkets).adapter as MarketsAdapter).updateAds(null)
                requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
            }
        } else if (viewState is ViewState.Loading) {
            (requireView().findViewById<RecyclerView>(R.id.recyclerViewMarkets).adapter as MarketsAdapter).updateAds(null)
            requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
            // Only the Loading branch makes the overlay visible; every other branch that runs
            // hides it.
            requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
        } else if (viewState is ViewState.Failure) {
            (requireView().findViewById<RecyclerView>(R.id.recyclerViewMarkets).adapter as MarketsAdapter).updateAds(null)
            requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
        }
    }

    /**
     * Tints the favorites icon rose and enables its click target only when the load succeeded with
     * at least one ad. Loading, failure, or an empty list greys the icon and disables the target,
     * so taps on it do not trigger the navigation listener set in onViewCreated.
     */
    private fun updateFavoritesFilter() {
        val viewState = marketsFavoritesViewModel.favoritesResult.value
        if (viewState is ViewState.Success) {
            val result = viewState.value
            if (result is CollectionResult.CollectionSuccess<MarketAd> && result.items.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.imageViewMyFavoritesMarkets).setColorFilter(activity.roseColor)
                requireView().findViewById<View>(R.id.viewFocusMyFavoritesMarkets).isEnabled = true
            } else {
                requireView().findViewById<ImageView>(R.id.imageViewMyFavoritesMarkets).setColorFilter(activity.greyLightColor)
                requireView().findViewById<View>(R.id.viewFocusMyFavoritesMarkets).isEnabled = false
            }
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewMyFavoritesMarkets).setColorFilter(activity.greyLightColor)
            requireView().findViewById<View>(R.id.viewFocusMyFavoritesMarkets).isEnabled = false
        }
    }

    /**
     * Follows the same rule as the favorites shortcut, applied to the user's own markets and their
     * icon and click target.
     */
    private fun updateMyMarketsFilter() {
        val viewState = myMarketsViewModel.markets.value
        if (viewState is ViewState.Success) {
            val result = viewState.value
            if (result is CollectionResult.CollectionSuccess<MarketAd> && result.items.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.imageViewMyMarkets).setColorFilter(activity.roseColor)
                requireView().findViewById<View>(R.id.viewFocusMyMarkets).isEnabled = true
            } else {
                requireView().findViewById<ImageView>(R.id.imageViewMyMarkets).setColorFilter(activity.greyLightColor)
                requireView().findViewById<View>(R.id.viewFocusMyMarkets).isEnabled = false
            }
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewMyMarkets).setColorFilter(activity.greyLightColor)
            requireView().findViewById<View>(R.id.viewFocusMyMarkets).isEnabled = false
        }
    }

    /**
     * Runs on every resume, including the first display and each return to this screen, so the
     * exchange fetch is requested again each time.
     */
    override fun onResume() {
        super.onResume()
        val application = activity.application as MyApplication
        application.fetchMarketExchange()
    }

    /**
     * Used by MarketsViewModelFactory to reach the application while it builds the view model.
     */
    fun getEkismActivity(): BaseActivity {
        return activity
    }

    /**
     * Returns the shared markets view model; it is valid only after onCreate has run.
     */
    fun getMarketsViewModel(): MarketViewModel {
        return marketsViewModel
    }

    /**
     * Installs the adapters and listeners, then draws the current view-model values directly
     * instead of waiting for the observers to deliver them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The not-null assertion throws if filters has no value yet. The adapter starts from this
        // snapshot, and later changes arrive through the filters observer set up in onCreate.
        val filters = marketsViewModel.filters.value!!
        val marketFilterAdapter = MarketFiltersAdapter(activity, filters) { filter ->
            val newFilters = mutableListOf<MarketFilter>()
            // Copies the live filter list at click time, not the snapshot above, so each removal
            // sees earlier removals. remove drops only the first equal entry; for example, filters
            // [A, B, A] with a tap on A become [B, A].
            newFilters.addAll(marketsViewModel.filters.value!!)
            newFilters.remove(filter)
            marketsViewModel.setFilters(newFilters)
        }
        view.findViewById<RecyclerView>(R.id.recyclerViewFilters).also { recyclerView ->
            recyclerView.adapter = marketFilterAdapter
            recyclerView.addItemDecoration(widget.recycler.divider.ItemDividerDecoration(marketFilterAdapter))
        }
        // Hides the filter strip when no filters are set; the filters observer applies the same
        // rule on each change.
        view.findViewById<RecyclerView>(R.id.recyclerViewFilters).visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
        val application = activity.application as MyApplication
        val marketAdapter = MarketsAdapter(activity, application)
        view.findViewById<RecyclerView>(R.id.recyclerViewMarkets).also { recyclerView ->
            recyclerView.adapter = marketAdapter
            recyclerView.addItemDecoration(widget.recycler.divider.ItemDividerDecoration(marketAdapter))
        }
        view.findViewById<View>(R.id.buttonMarketFilters).setOnClickListener {
            // Each tap creates a new filter fragment and shows it through the activity's fragment
            // manager under a fixed tag.
            val filtersFragment = MarketsFilterFragment()
            filtersFragment.show(activity.supportFragmentManager, "MarketsFilterFragment")
        }

        view.findViewById<View>(R.id.viewFocusMarketAds).setOnClickListener {
            FragmentNavigator.showMarketAdList(activity)
        }
        view.findViewById<View>(R.id.viewFocusMyFavoritesMarkets).setOnClickListener {
            FragmentNavigator.showFavoritesMarkets(activity)
        }
        view.findViewById<View>(R.id.viewFocusMyMarkets).setOnClickListener {
            FragmentNavigator.showMyMarkets(activity)
        }
        // Each time the view is created, this resets the toolbar title and turns off profile
        // editing on the shared activity.
        activity.setToolbarTitle(getString(R.string.ads))
        activity.setEditProfileEnabled(false)
        // Draws from current values: the two shortcuts first, then the list.
        updateFavoritesFilter()
        updateMyMarketsFilter()
        updateMarketsList()
    }

    /**
     * All view models are scoped to the activity, so they outlive this fragment and are shared
     * with other fragments of that activity. The observers use the fragment itself as owner, not
     * the view lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a BaseActivity; the cast throws otherwise.
        activity = getActivity() as BaseActivity
        // The factory receives this fragment and reads the application through getEkismActivity,
        // which works because activity was assigned on the line above.
        marketsViewModel = ViewModelProvider(activity, MarketsViewModelFactory(MarketViewModel::class.java, this)).get(MarketViewModel::class.java)
        // Creates the activity-scoped stats view model; the instance itself is not kept here
        ViewModelProvider(activity, FiltersViewModelFactory(MarketStatsViewModel::class.java)).get(MarketStatsViewModel::class.java)
        marketsFavoritesViewModel = ViewModelProvider(activity, FavoritesViewModelFactory(FavoriteMarketsViewModel::class.java)).get(FavoriteMarketsViewModel::class.java)
        marketsFavoritesViewModel.favoritesResult.observe(this, {
            onFavoritesChanged()
        })
        myMarketsViewModel = ViewModelProvider(activity, MyMarketsViewModelFactory(UserMarketsViewModel::class.java)).get(UserMarketsViewModel::class.java)
        myMarketsViewModel.markets.observe(this, {
            onMyMarketsChanged()
        })
        marketsViewModel.markets.observe(this, {
            onMarketsChanged()
        })
        // Keeps the filter strip's visibility and adapter contents in step with the filter list,
        // reaching the views through requireView().
        marketsViewModel.filters.observe(this, {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewFilters).visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            (requireView().findViewById<RecyclerView>(R.id.recyclerViewFilters).adapter as MarketFiltersAdapter).setFilters(it)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_markets, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns a MarketViewModel for any requested class assignable from the stored class and
     * throws for anything else. The only call site here passes MarketViewModel, so the unchecked
     * cast matches.
     */
    class MarketsViewModelFactory(private val viewModelClass: Class<*>, private val fragment: MarketsFragment) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                val application = fragment.getEkismActivity().application as MyApplication
                @Suppress("UNCHECKED_CAST")
                return MarketViewModel(application) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Builds a MarketStatsViewModel with no arguments, under the same assignable-class check.
     */
    class FiltersViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                @Suppress("UNCHECKED_CAST")
                return MarketStatsViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Builds a FavoriteMarketsViewModel with no arguments, under the same assignable-class check.
     */
    class FavoritesViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                @Suppress("UNCHECKED_CAST")
                return FavoriteMarketsViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Builds a UserMarketsViewModel with no arguments, under the same assignable-class check.
     */
    class MyMarketsViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                @Suppress("UNCHECKED_CAST")
                return UserMarketsViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
