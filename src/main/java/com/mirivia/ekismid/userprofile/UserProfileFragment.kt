/*
 * Shows one user's profile as a list of fields in a RecyclerView, driven by a UserProfileViewModel
 * built for the user id passed to newInstance. The id is read in onCreate before the view model is
 * requested, because the factory takes it from the fragment. State is observed with the fragment
 * as lifecycle owner and rendered again in onViewCreated onto a fresh adapter. Editing is offered
 * only when the id equals the signed-in user's key.
 */
package com.mirivia.ekismid.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.ekismid.R
import com.mirivia.ekismid.Selectable
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.ProfileAdapter
import com.mirivia.ekismid.contracts.Refreshable
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.utilities.FragmentNavigator
import widget.recycler.divider.ItemDividerDecoration
import kotlinx.android.synthetic.main.fragment_user_profile.*

class UserProfileFragment: Fragment(), Refreshable, Selectable {

	companion object {
		private const val USER_ID_KEY = "userId"
		fun newInstance(userId: String) = UserProfileFragment().apply { arguments = Bundle().apply { putString(USER_ID_KEY, userId) } }
	}

	private lateinit var baseActivity: BaseActivity
	private lateinit var userId: String
	private lateinit var viewModel: UserProfileViewModel

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Saved so onCreate can read it back, taking this bundle before the arguments.
		outState.putString(USER_ID_KEY, userId)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		baseActivity.setToolbarTitle(getString(R.string.profil))

		// Each view creation gets a new, empty adapter, so the current state is rendered into it
		// at once instead of waiting for the next emission.
		val adapter = ProfileAdapter(baseActivity, emptyList())
		recyclerView.adapter = adapter
		recyclerView.addItemDecoration(ItemDividerDecoration(adapter))
		ViewCompat.setNestedScrollingEnabled(recyclerView, false)

		val currentState = viewModel.viewState.value

		if (currentState != null) {
			renderState(currentState)
		}

		baseActivity.setEditProfileEnabled(userId == baseActivity.userKey)
	}

	override fun refresh() {
		if (userId == baseActivity.userKey) {
			// Opens the profile form only for the user's own profile, and only once that profile
			// is a Success with a non-null value; any other state does nothing.
			when (val userState = baseActivity.userViewModel.profile.value) {
				is ViewState.Success -> userState.value?.let { FragmentNavigator.showUserProfileForm(baseActivity) }
				else -> {}
			}
		}
	}

	override fun isEnabled(): Boolean {
		// Hides the edit action as a side effect and always returns false.
		baseActivity.setEditProfileEnabled(false)
		return false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		baseActivity = activity as BaseActivity
		// Saved state wins over arguments; if the id is missing from both, this throws.
		userId = (savedInstanceState ?: arguments)!!.getString(USER_ID_KEY)!!
		// userId must already be set here, because the factory's create reads fragment.userId.
		viewModel = ViewModelProvider(this, UserProfileViewModelFactory(UserProfileViewModel::class.java, this))
			.get(UserProfileViewModel::class.java)

		// With the fragment as owner, updates arrive only while it is started, which comes after
		// recyclerView exists.
		viewModel.viewState.observe(this, Observer { viewState -> renderState(viewState) })
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.fragment_user_profile, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun renderState(state: ViewState<UserProfileExtended?>) {
		// TODO : Add loading state
		when (state) {
			is ViewState.Success -> state.value?.let {
				val adapter = recyclerView.adapter as ProfileAdapter
				adapter.setItems(it.buildFields(baseActivity, userId == baseActivity.userKey))
			} ?: run {
				// A Success with a null profile removes this fragment by popping the back stack.
				baseActivity.supportFragmentManager.popBackStack()
			}
			is ViewState.Failure -> {}
			is ViewState.Loading -> {}
		}
	}

	// Builds the profile view model for this fragment's user id
	class UserProfileViewModelFactory(private val viewModelClass: Class<*>, private val fragment: UserProfileFragment) :
		ViewModelProvider.Factory {

		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			// Accepts UserProfileViewModel or any supertype of it; the unchecked cast holds
			// because that is the only class this factory builds.
			return if (modelClass.isAssignableFrom(viewModelClass)) {
				UserProfileViewModel(fragment.userId) as T
			} else {
				throw IllegalArgumentException("Unknown ViewModel class")
			}
		}
	}
}
