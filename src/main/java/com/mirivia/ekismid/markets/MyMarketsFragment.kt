/*
 * Shows the user's market ads and switches between a loading indicator, the list and an empty-list
 * text as the markets state changes. The view model is scoped to the host activity through a
 * custom factory, so it can be shared with other fragments of that activity. Observation starts in
 * onCreate with the fragment as lifecycle owner, so updates arrive only while the fragment is
 * started, after its view exists. updateUi reads the current value rather than the emitted one,
 * and is also called from onViewCreated so a recreated view is filled at once. A button opens the
 * full ad list.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.CollectionResult
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserMarketsViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.utilities.FragmentNavigator
import kotlinx.android.synthetic.main.fragment_my_markets.*
import widget.recycler.divider.ItemDividerDecoration

class MyMarketsFragment : Fragment() {

    /**
     * Set in onCreate and used for view model scoping, navigation and the toolbar; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var activity: BaseActivity

    lateinit var myMarketsViewModel: UserMarketsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not a BaseActivity.
        activity = getActivity() as BaseActivity
        // With the activity as owner, an existing instance is returned if there is one; the
        // factory runs only on the first request for that activity.
        myMarketsViewModel = ViewModelProvider(activity, object : ViewModelProvider.Factory {
            @Suppress("unchecked_cast")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Passes when the requested class is UserMarketsViewModel or a supertype of it;
                // any other class throws.
                return (if (modelClass.isAssignableFrom(UserMarketsViewModel::class.java))
                    UserMarketsViewModel()
                else
                    throw IllegalArgumentException("Unknown ViewModel class")) as T
            }
        })[UserMarketsViewModel::class.java]

        // The emitted value is ignored; updateUi reads markets.value itself.
        myMarketsViewModel.markets.observe(this, Observer {
            updateUi()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_my_markets, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateUi() {
        when (val state = myMarketsViewModel.markets.value) {
            is ViewState.Failure -> {
                // A failure clears the list and hides both the loading and empty views, so the
                // screen is left blank.
                recyclerViewMyMarkets.adapter.let {
                    (it as MyMarketsAdapter).setItems(null)
                }
                textViewEmptyList.visibility = GONE
                frameLayoutLoading.visibility = GONE
            }
            is ViewState.Loading -> {
                recyclerViewMyMarkets.adapter.let {
                    (it as MyMarketsAdapter).setItems(null)
                }
                textViewEmptyList.visibility = GONE
                frameLayoutLoading.visibility = VISIBLE
            }

            is ViewState.Success -> {
                // The wrapped CollectionResult is checked separately; its failure case renders the
                // same as an outer Failure.
                when (val result = state.value) {
                    is CollectionResult.CollectionFailure -> {
                        recyclerViewMyMarkets.adapter.let {
                            (it as MyMarketsAdapter).setItems(null)
                        }
                        textViewEmptyList.visibility = GONE
                        frameLayoutLoading.visibility = GONE
                    }
                    is CollectionResult.CollectionSuccess -> {
                        recyclerViewMyMarkets.adapter.let {
                            (it as MyMarketsAdapter).setItems(result.items)
                        }
                        // The empty text appears only for a successful, empty result; e.g. three
                        // items shows the list and hides the text.
                        textViewEmptyList.visibility = if (result.items.isNotEmpty()) GONE else VISIBLE
                        frameLayoutLoading.visibility = GONE
                    }
                }
            }
            // No state has been set yet, so the views are left as they are.
            null -> {}
        }
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is made for each view; the divider decoration asks this adapter for the
        // drawable per position.
        val adapter = MyMarketsAdapter(activity)
        recyclerViewMyMarkets.adapter = adapter
        recyclerViewMyMarkets.addItemDecoration(ItemDividerDecoration(adapter))

        buttonMarketAdList.setOnClickListener {
            FragmentNavigator.showMarketAdList(activity)
        }

        // Toolbar title and the edit-profile toggle are reset every time the view is created.
        val title = activity.getString(R.string.title_market_icon_my_markets)
        activity.setToolbarTitle(title)
        activity.setEditProfileEnabled(false)

        // Returning from the back stack does not re-deliver an unchanged value to the observer, so
        // this call fills the new adapter with the current state.
        updateUi()
    }
}
