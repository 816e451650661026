/*
 * Lists the user's pending share requests and lets each one be answered from its row. onCreate
 * must run first: it takes the hosting UserActivity, which onCreateView needs for the toolbar
 * title, and it subscribes to the shared UserDataViewModel's shareRequests so that each change
 * reruns updateShareRequestList. onViewCreated installs an empty adapter with this fragment as its
 * click listener, then fills it from the current value. A click removes the row locally and hands
 * the request to ShareManager.
 */
package com.mirivia.ekismid.fragments.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.adapters.UserShareRequestAdapter
import com.mirivia.ekismid.model.ShareRequest
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.utilities.ShareManager
import widget.recycler.divider.ItemDividerDecoration

class ShareRequestFragment : Fragment(), UserShareRequestAdapter.RequestClickListener {

	lateinit var activity: UserActivity

	private lateinit var mUserViewModel: UserDataViewModel

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		activity = getActivity() as UserActivity

		mUserViewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
		mUserViewModel.shareRequests.observe(this, Observer {
			updateShareRequestList()
		})
	}

	private fun updateShareRequestList() {
		// Only requests with WAITING status are shown, and a non-Success state yields an empty
		// list. Example: three requests of which one is WAITING give a one-row list with the list
		// visible.
		val shareRequestsState = mUserViewModel.shareRequests.value
		val shareRequestList = if (shareRequestsState is ViewState.Success) {
			shareRequestsState.value.filter {
				it.status == ShareRequest.ShareStatus.WAITING
			}
		} else {
			emptyList<ShareRequest>()
		}
		val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewShareRequest)
		val adapter = recyclerView.adapter as UserShareRequestAdapter

		// The filtered list is copied into a new ArrayList before it reaches the adapter.
		adapter.setUserShareRequests(ArrayList(shareRequestList))

		// Exactly one of the list and the no-request placeholder is visible at a time.
		if (shareRequestList.isEmpty()) {
			recyclerView.visibility = View.GONE
			requireView().findViewById<LinearLayout>(R.id.linearlayoutWhenNoShareRequest).visibility = View.VISIBLE
		} else {
			recyclerView.visibility = View.VISIBLE
			requireView().findViewById<LinearLayout>(R.id.linearlayoutWhenNoShareRequest).visibility = View.GONE
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

		super.onViewCreated(view, savedInstanceState)

		val shareRequests = ArrayList<ShareRequest>()

		val adapter = UserShareRequestAdapter(activity, this, shareRequests)
		val animalsRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewShareRequest)

		animalsRecyclerView.apply {
			setAdapter(adapter)
			addItemDecoration(ItemDividerDecoration(adapter))
		}

		val bellImageView = requireView().findViewById<ImageView>(R.id.imageViewRequestNone)

		// Calling mutate gives this ImageView its own drawable state, so the grey tint does not
		// reach other users of the same drawable resource.
		val drawable = bellImageView.drawable.mutate()

		drawable.applySrcAtopColorFilter(activity.greyLightColor)

		updateShareRequestList()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.fragment_request_share, container, false)

		// This line uses activity, so it depends on onCreate having assigned it.
		activity.setToolbarTitle(activity.getString(R.string.requests_title))

		return view
	}

	/**
	 * [UserShareRequestAdapter.RequestClickListener] callback implementation
	 */

	override fun onRequestClick(v: View, requestType: UserShareRequestAdapter.RequestClickListener.RequestAction,
	                            userShareRequest: ShareRequest) {
		val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewShareRequest)
		// The position of the clicked row comes from the row view itself, not from the request
		// object.
		val index = recyclerView.getChildAdapterPosition(v)
		val adapter = recyclerView.adapter as UserShareRequestAdapter

		// The row is removed at once, before the request is handled. A later shareRequests update
		// replaces the whole list.
		adapter.removeRequest(index)

		// requestType tells ShareManager which action the user chose for this request.
		ShareManager.handleShareRequest(activity, requestType, userShareRequest)
	}
}
