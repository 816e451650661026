/*
 * Shows the people attached to an animal, grouped by role, in a reorderable list, and writes the
 * edited grouping back to the realtime database. The AnimalViewModel shared with the host
 * AnimalActivity drives renderState, which flattens each role and its members into one list of
 * role headers followed by UserProfile entries for IntervenantAdapter. Tapping an entry stores its
 * adapter position in the fragment arguments and opens UserSearchFragment, and onActivityResult
 * reads that position back to swap in the chosen user. Saving hands the adapter's flat list to
 * save, which rebuilds a per-role map and pushes it before the screen closes.
 */
package com.mirivia.ekismid.animal.intervenants

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.adapters.IntervenantAdapter
import com.mirivia.ekismid.usersearch.UserInfo
import com.mirivia.ekismid.usersearch.UserSearchFragment
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.IntervenantRole
import com.mirivia.ekismid.model.UserProfile
import com.mirivia.ekismid.util.getAnimalProfileAccessRef
import com.mirivia.ekismid.utilities.Helpers
import com.google.firebase.database.FirebaseDatabase
import recycler.drag.helpers.DragSwipeCallback
import widget.recycler.divider.ItemDividerDecoration

class AnimalIntervenantsFragment : Fragment() {

    companion object {
        private const val ADAPTER_POSITION_KEY = "adapterPosition"

        /**
         * Turns the flat adapter list back into a map keyed by role code by reading items in
         * order: each IntervenantRole becomes the current section, and each UserProfile after it
         * is filed under that role by its id. For example, [A, u1, u2, B] gives A's code -> {u1,
         * u2}, while B's code keeps its null. Profiles that come before the first role are
         * dropped, and any other item type throws IllegalStateException.
         */
        fun save(animalId: String, firebaseDatabase: FirebaseDatabase, items: List<Any>) {
            val intervenants = HashMap<String, Any?>()

            // Every role starts out empty so that roles without members are cleared
            val intervenantRoles = IntervenantRole.values()
            intervenantRoles.forEach {
                intervenants[it.code] = null
            }

            var currentIntervenantRole: IntervenantRole? = null
            items.forEach { payload ->
                when (payload) {
                    is IntervenantRole -> {
                        currentIntervenantRole = payload
                    }
                    is UserProfile -> {
                        if (currentIntervenantRole != null) {
                            val intervenantRole = currentIntervenantRole as IntervenantRole
                            // getOrPut treats a null value as absent, so the first member of a
                            // role replaces the null placeholder with a new map.
                            val subset = intervenants.getOrPut(intervenantRole.code, { HashMap<String, Any?>() }) as HashMap<String, Any?>
                            subset[payload.id] = Helpers.profilePayload(payload.firstName, payload.lastName)
                        }
                    }
                    else -> {
                        throw IllegalStateException()
                    }
                }
            }
            // updateChildren writes only the role keys in the map, so a role still mapped to null
            // is deleted under this node, while other children stay as they are.
            val profileUpdate = getAnimalProfileAccessRef(firebaseDatabase, animalId)
            profileUpdate.updateChildren(intervenants)
        }
    }

    private lateinit var mAnimalViewModel: AnimalViewModel
    private lateinit var activity: AnimalActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast ties this fragment to AnimalActivity, and scoping the view model to that
        // activity shares the animal data it loads.
        activity = getActivity() as AnimalActivity
        mAnimalViewModel = ViewModelProvider(activity).get(AnimalViewModel::class.java)
        mAnimalViewModel.animalLiveData.observe(this, Observer {
            renderState()
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_form_intervenants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
        buttonSave.setText(R.string.action_save)
        activity.setToolbarTitle(getString(R.string.animal_people_current))
        // The click callback gets an adapter position, which is kept in the fragment arguments
        // until the search dialog's result comes back in onActivityResult.
        val intervenantAdapter = IntervenantAdapter(activity, {
            val arguments = arguments ?: Bundle()
            arguments.putInt(ADAPTER_POSITION_KEY, it)
            this.arguments = arguments
            val dialog = UserSearchFragment.newInstance(this, null)
            dialog.show(activity.supportFragmentManager, "EkismMemberDialogFragment")
        })
        recyclerView.adapter = intervenantAdapter
        recyclerView.addItemDecoration(ItemDividerDecoration(intervenantAdapter))
        ItemTouchHelper(DragSwipeCallback())
                .attachToRecyclerView(recyclerView)
        // The button stays disabled until showIntervenants has filled the adapter.
        buttonSave.isEnabled = false
        buttonSave.setOnClickListener {
            saveIntervenants()
        }
        renderState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the member search dialog opened from the adapter
        if (requestCode == 2131231 && resultCode == Activity.RESULT_FIRST_USER && arguments != null && data != null) {
            val adapterPosition = arguments!!.getInt(ADAPTER_POSITION_KEY, -1)
            // Both the -1 default and position 0 are rejected; in the list built by renderState,
            // position 0 is always the first role header and never a member.
            if (adapterPosition > 0) {
                val userInfo = data.getSerializableExtra("ekismUserInfo") as UserInfo
                val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
                val adapter = recyclerView?.adapter as? IntervenantAdapter
                // The chosen user replaces the entry at the tapped position, keeping that entry's
                // place under its role.
                adapter?.replaceItem(UserProfile(userInfo.userId, userInfo.firstName, userInfo.lastName), adapterPosition)
            }
        }
    }

    private fun saveIntervenants() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter as IntervenantAdapter
        // toList copies the items, so the list passed to save does not change with later adapter
        // changes, and an empty or null list saves nothing.
        val items = adapter.items?.toList()
        if (items != null && items.isNotEmpty()) {
            val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
            // The button is disabled to block a second tap, and the screen closes right after the
            // write is started without waiting for it to finish.
            buttonSave.isEnabled = false
            save(
                    activity.animalKey,
                    activity.database,
                    items
            )
            activity.onBackPressed()
        }
    }

    private fun renderState() {
        val state = mAnimalViewModel.animalLiveData.value
        val frameLayoutLoading = requireView().findViewById<FrameLayout>(R.id.frameLayoutLoading)
        // A Success holding null shows an empty list, and a Failure leaves the loading overlay
        // visible, just like Loading.
        if (state is ViewState.Success) {
            frameLayoutLoading.visibility = View.GONE
            val animalProfileExtended = state.value
            if (animalProfileExtended != null) {
                val data = arrayListOf<Any>()
                val intervenantRoles = IntervenantRole.values()
                // Every role is added as a header, even one with no members, in enum order, so
                // each section can take new people and save can match members back to their role.
                for (intervenantRole in intervenantRoles) {
                    data.add(intervenantRole)
                    val intervenants = animalProfileExtended.intervenants[intervenantRole]
                    if (intervenants != null) {
                        data.addAll(intervenants)
                    }
                }
                showIntervenants(data)
            } else {
                showIntervenants(listOf())
            }
        } else if (state is ViewState.Loading) {
            frameLayoutLoading.visibility = View.VISIBLE
        } else if (state is ViewState.Failure) {
            frameLayoutLoading.visibility = View.VISIBLE
        }
    }

    protected fun showIntervenants(data: List<Any>) {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView?.adapter as? IntervenantAdapter
        // The adapter gets its own copy of the data, and saving is enabled once items are shown.
        adapter?.setItems(ArrayList<Any>(data))
        val buttonSave = requireView().findViewById<TextView>(R.id.buttonSave)
        buttonSave.isEnabled = true
    }
}
