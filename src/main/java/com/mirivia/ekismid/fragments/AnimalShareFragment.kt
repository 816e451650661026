/*
 * Shows the people an animal is shared with, and those invited to share it, and lets the user
 * invite another person. onCreate binds the host AnimalActivity and its AnimalViewModel, and
 * reruns updateShareList whenever the animal LiveData emits. onViewCreated attaches a
 * ProfileAdapter and wires the add button. updateShareList turns the current state into one flat
 * list: a header string, then AnimalUserOption rows for current shares, then the same for pending
 * requests. onActivityResult turns a matching result into a StandardUser and passes it to
 * FragmentNavigator.showShareManager.
 */
package com.mirivia.ekismid.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.adapters.ProfileAdapter
import com.mirivia.ekismid.usersearch.UserInfo
import com.mirivia.ekismid.usersearch.UserSearchFragment
import com.mirivia.ekismid.model.AnimalUser
import com.mirivia.ekismid.model.Permissions
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.work.entry.option.AnimalUserOption
import com.mirivia.ekismid.utilities.FragmentNavigator
import widget.recycler.divider.ItemDividerDecoration
import java.util.ArrayList

class AnimalShareFragment : Fragment() {

  /**
   * Set in onCreate and used for strings, the user key, the fragment manager and the toolbar.
   */
  private lateinit var activity: AnimalActivity
  /**
   * Obtained through ViewModelProvider(activity), so it is the same instance any other fragment of
   * that activity gets.
   */
  private lateinit var animalViewModel: AnimalViewModel

  /**
   * Reads the LiveData value directly instead of an observer argument, so it can be called from
   * both the observer and onViewCreated. Any state other than Success yields an empty list. For
   * example, two shares and no requests give three rows: the current-members header, then two
   * options.
   */
  private fun updateShareList() {
    val state = animalViewModel.animalLiveData.value
    val animal = if (state != null && state is ViewState.Success) state.value else null

    // Mixes header String items and AnimalUserOption rows in display order.
    val list = arrayListOf<Any>()

    animal?.let {
      // takeIf turns an empty list into null, so a section with no rows gets no header either.
      val shared = it.animalUsersShares.takeIf { items -> items.isNotEmpty() }
      shared?.let { items ->
        list.add(activity.getString(R.string.animal_sharing_members_current))
        list.addAll(
          items.map { animalUser ->
            AnimalUserOption(
              if (animalUser.permissions.hasAllRights()) {
                  getString(R.string.animal_sharing_all_rights)
              } else {
                  getString(R.string.animal_sharing_custom_rights)
              },
              animalUser.profile.safeUserName,
              true,
              animalUser
            )
          }
        )
      }

      // Pending requests form a second section placed after the current shares, built the same
      // way.
      val invites = it.animalUsersRequests.takeIf { items -> items.isNotEmpty() }
      invites?.let { items ->
        list.add(activity.getString(R.string.animal_sharing_members_pending))
        list.addAll(
          items.map { animalUser ->
            AnimalUserOption(
              if (animalUser.permissions.hasAllRights()) {
                getString(R.string.animal_sharing_all_rights)
              } else {
                getString(R.string.animal_sharing_custom_rights)
              },
              animalUser.profile.safeUserName,
              true,
              animalUser
            )
          }
        )
      }
    }

    val rvList: RecyclerView = requireView().findViewById(R.id.recyclerViewShare)
    // The cast depends on onViewCreated having installed a ProfileAdapter on this RecyclerView.
    val adapter: ProfileAdapter = rvList.adapter as ProfileAdapter
    adapter.setItems(list)

    // Both branches set the visibility of both views, so whatever the previous call showed is
    // always replaced.
    if (list.isEmpty()) {
      val emptyList = requireView().findViewById<TextView>(
        R.id.textViewShareEmptyList
      )
      emptyList.visibility = View.VISIBLE
      rvList.visibility = View.GONE
    } else {
      val emptyList = requireView().findViewById<TextView>(
        R.id.textViewShareEmptyList
      )
      emptyList.visibility = View.GONE
      rvList.visibility = View.VISIBLE
    }

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Starts with no items; updateShareList supplies them.
    val adapter = ProfileAdapter(activity, listOf())
    val rvList: RecyclerView = view.findViewById(R.id.recyclerViewShare)
    rvList.adapter = adapter
    rvList.addItemDecoration(ItemDividerDecoration(adapter))
    val addButton = view.findViewById<Button>(R.id.buttonAddMember)
    addButton.setOnClickListener {
      // The state is read at click time; if it is not Success, the click does nothing.
      val state = animalViewModel.animalLiveData.value
      (if (state is ViewState.Success) state.value else null)?.let {
          animal ->
        // Users already sharing or invited are excluded from the search
        val ids = arrayListOf(activity.userKey)
        ids.addAll(animal.animalUsersShares.map { j -> j.profile.id })
        ids.addAll(animal.animalUsersRequests.map { j -> j.profile.id })
        // The ids are copied into a java.util.ArrayList, the type newInstance takes.
        val dialog = UserSearchFragment.newInstance(this@AnimalShareFragment, ArrayList(ids))
        dialog.show(activity.supportFragmentManager, "EkismMemberDialogFragment")
      }
    }

    // Fills the list from the value already held, without waiting for the next emission.
    updateShareList()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only results with this request code and RESULT_FIRST_USER are handled. All others, and a null
    // intent, are ignored.
    if (requestCode == 2131231) {
      if (resultCode == Activity.RESULT_FIRST_USER) {
        data?.let {
          // Adds the picked user as a pending share with all rights
          val info = data.getSerializableExtra("ekismUserInfo") as UserInfo
          // The user is built from the id and names in the returned UserInfo, with all five
          // permission flags set to true.
          val user = AnimalUser.StandardUser(
            UserProfile(info.userId, info.firstName, info.lastName),
            Permissions(true, true, true, true, true)
          )
          FragmentNavigator.showShareManager(activity, user, true)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The host must be an AnimalActivity; any other host makes this cast throw.
    activity = getActivity() as AnimalActivity
    animalViewModel = ViewModelProvider(activity).get(AnimalViewModel::class.java)
    // The fragment itself is the lifecycle owner, so the observer stays registered across view
    // re-creation until the fragment is destroyed.
    animalViewModel.animalLiveData.observe(this) {
      updateShareList()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    super.onCreateView(inflater, container, savedInstanceState)
    val view = inflater.inflate(R.layout.fragment_list_share, container, false)
    // The toolbar title is set each time the view is inflated.
    activity.setToolbarTitle(getString(R.string.animal_sharing))
    return view
  }
}
