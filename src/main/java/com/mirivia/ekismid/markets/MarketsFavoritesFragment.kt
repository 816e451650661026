/*
 * Shows the user's favourite markets in a list driven by a FavoriteMarketsViewModel shared with
 * the host activity. onCreate resolves the activity and the ViewModel and starts observing
 * favoritesResult. onViewCreated then attaches the adapter and divider, sets the toolbar, and
 * draws the current state. Every later change to favoritesResult is drawn by renderFavorites,
 * which switches the list, the empty-list text and the loading overlay according to the state.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.CollectionResult
import com.mirivia.ekismid.FavoriteMarketsViewModel
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity

class MarketsFavoritesFragment: Fragment() {

	lateinit var marketsFavoritesViewModel: FavoriteMarketsViewModel
	/**
	 * Set in onCreate and read in onViewCreated, so onCreate must run first; it hides
	 * Fragment.getActivity() inside this class.
	 */
	lateinit var activity: BaseActivity

	private fun renderFavorites() {
		// A null value means nothing has been posted yet, so the screen is left untouched. Success
		// with CollectionSuccess is the only case that can show the empty-list text.
		when (val viewState = marketsFavoritesViewModel.favoritesResult.value) {
			is ViewState.Success -> {
				when (val favoritesResult = viewState.value) {
					is CollectionResult.CollectionSuccess -> {
						// The cast holds only because onViewCreated installs a MarketsAdapter
						// before any render.
						val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).adapter as MarketsAdapter
						adapter.updateAds(favoritesResult.items)
						// With 0 items the empty text shows; with 3 items it is hidden.
						requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = if (favoritesResult.items.isNotEmpty()) View.GONE else View.VISIBLE
						requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
					}
					is CollectionResult.CollectionFailure -> {
						val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).adapter as MarketsAdapter
						// A collection failure clears the list and hides both the empty text and
						// the loader, leaving a blank screen.
						adapter.updateAds(null)
						requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
						requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
					}
				}
			}
			is ViewState.Loading -> {
				val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).adapter as MarketsAdapter
				adapter.updateAds(null)
				requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
				// While loading, the list is cleared so stale favourites are not shown under the
				// overlay.
				requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.VISIBLE
			}
			is ViewState.Failure -> {
				val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).adapter as MarketsAdapter
				adapter.updateAds(null)
				requireView().findViewById<TextView>(R.id.textViewEmptyList).visibility = View.GONE
				requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading).visibility = View.GONE
			}
			null -> {}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val application = activity.application as MyApplication
		val adapter = MarketsAdapter(activity, application)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).adapter = adapter
		// The divider decoration is given the same adapter instance that the list uses.
		requireView().findViewById<RecyclerView>(R.id.recyclerViewFavoritesMarkets).addItemDecoration(widget.recycler.divider.ItemDividerDecoration(adapter))
		activity.setToolbarTitle(activity.getString(R.string.title_market_icon_my_favorites))
		activity.setEditProfileEnabled(false)
		// Draws the value already held, because the observer added in onCreate is not re-notified
		// of an unchanged value when this view is rebuilt.
		renderFavorites()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		activity = getActivity() as BaseActivity
		// Passing no fragment makes the factory build a FavoriteMarketsViewModel.
		val factory = MarketsViewModelFactory(FavoriteMarketsViewModel::class.java)
		// Scoped to the activity, so the same instance and its last result outlive this fragment
		// and are shared with other fragments of that activity.
		marketsFavoritesViewModel = ViewModelProvider(activity, factory).get(FavoriteMarketsViewModel::class.java)
		// Tied to the fragment lifecycle, so values are delivered only once it is started, after
		// onViewCreated has run.
		marketsFavoritesViewModel.favoritesResult.observe(this, Observer { renderFavorites() })
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.fragment_favorites_markets, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
