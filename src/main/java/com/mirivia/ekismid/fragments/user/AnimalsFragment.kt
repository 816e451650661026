/*
 * Shows the user's animals as a list sorted by name, under a three-tab bar, with a child
 * NewsFragment in a container below. onCreate must run first: it takes the hosting UserActivity
 * and the shared UserDataViewModel, whose animalsAccess LiveData then calls updateAnimalList on
 * every change. onViewCreated builds the adapter from that activity, wires the tabs, adds the news
 * child and fills the list from the current value, so the first render and later updates go
 * through the same method.
 */
package com.mirivia.ekismid.fragments.user

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.adapters.AnimalsAdapter
import com.mirivia.ekismid.news.NewsFragment
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.google.android.material.tabs.TabLayout
import widget.recycler.divider.ItemDividerDecoration

class AnimalsFragment : Fragment() {

	private lateinit var activity: UserActivity

	private lateinit var mUserViewModel: UserDataViewModel

	@Suppress("UNCHECKED_CAST")
	private fun updateAnimalList() {
		val animalListViewState = mUserViewModel.animalsAccess.value
		val animalsMap = if (animalListViewState is ViewState.Success) {
			animalListViewState.value as Map<String, UserAnimalsAccess>
		} else {
			null
		}

		val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as AnimalsAdapter
		val animals = animalsMap?.values?.toList()?.sortedWith(AnimalNameComparator<UserAnimalsAccess>()) ?: ArrayList()

		adapter.setAnimalsAccesses(animals)
	}

	/**
	 * Each compared item is cast to UserAnimalsAccess, and compareValues puts a null name before
	 * any non-null one.
	 */
	private class AnimalNameComparator<T> : Comparator<T> {
		override fun compare(a: T, b: T): Int = compareValues((a as UserAnimalsAccess).name, (b as UserAnimalsAccess).name)

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The adapter starts empty, and the updateAnimalList call at the end of this method
		// supplies the rows.
		val adapter = AnimalsAdapter(activity, emptyList<UserAnimalsAccess>())

		val animalsRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

		animalsRecyclerView.apply {
			setAdapter(adapter)
			addItemDecoration(ItemDividerDecoration(adapter))
		}

		val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)

		// The layout must define at least three tabs, each with an icon, or these !! checks throw.
		val tabHome = tabLayout.getTabAt(0)!!
		val tabMarkets = tabLayout.getTabAt(1)!!
		val tabWebsite = tabLayout.getTabAt(2)!!

		// Home is tinted as the active tab and the other two are grey, which matches the selection
		// kept by the listener below.
		tabHome.icon!!.applySrcAtopColorFilter(activity.roseColor)
		tabMarkets.icon!!.applySrcAtopColorFilter(activity.greyLightColor)
		tabWebsite.icon!!.applySrcAtopColorFilter(activity.greyLightColor)

		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

			override fun onTabSelected(tab: TabLayout.Tab?) {
				// Markets and Website act as buttons: Home is selected again before the action
				// runs, so Home stays highlighted. Selecting Home itself does nothing.
				if (tab == tabMarkets) {
					tabHome.select()
					FragmentNavigator.showMarkets(activity)
				} else if (tab == tabWebsite) {
					tabHome.select()
					// The page opens in a Custom Tab using the view's context.
					val builder = CustomTabsIntent.Builder().build()
					builder.launchUrl(view.context, Uri.parse("http://www.company.example/conseil-app"))
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {

			}

			override fun onTabReselected(tab: TabLayout.Tab?) {

			}
		})

		// The child NewsFragment outlives this view (back-stack return), so it is added only once.
		if (childFragmentManager.findFragmentByTag("NewsFragment") == null) {
		val fragmentTransaction = childFragmentManager.beginTransaction()

		fragmentTransaction.add(R.id.framelayout_container, NewsFragment(), "NewsFragment")
		fragmentTransaction.commit()
		}

		updateAnimalList()
	}

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		activity = getActivity() as UserActivity

		mUserViewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
		mUserViewModel.animalsAccess.observe(this, Observer {
			updateAnimalList()
		})
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.fragment_animals, container, false)

		return view
	}

}
