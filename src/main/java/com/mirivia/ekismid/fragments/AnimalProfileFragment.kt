/*
 * Lists an animal's profile fields in a RecyclerView, showing either the main profile or its
 * relations according to a DisplayType that is set through newInstance and kept across recreation.
 * It reads the animal and the user's access rights from two ViewModels scoped to the
 * AnimalActivity, so it shares their data with the activity. Whenever either LiveData changes, it
 * re-renders the list or updates the activity's edit action. As a Refreshable it opens the
 * matching edit form, but only when the user holds PROFILE_WRITE on this animal. Edit mode is
 * re-evaluated on every resume and switched off on pause.
 */
package com.mirivia.ekismid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.adapters.ProfileAdapter
import com.mirivia.ekismid.contracts.Refreshable
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel
import com.mirivia.ekismid.work.entry.option.FieldState.EmptyState
import com.mirivia.ekismid.work.entry.option.FieldState.ErrorState
import com.mirivia.ekismid.utilities.FragmentNavigator
import widget.recycler.divider.ItemDividerDecoration

class AnimalProfileFragment : Fragment(), Refreshable {
    lateinit var activity: AnimalActivity
    /**
     * Assigned in onCreate from saved state or arguments; reading it earlier throws.
     */
    lateinit var displayType: DisplayType
    private lateinit var mUserViewModel: UserDataViewModel
    private lateinit var mAnimalViewModel: AnimalViewModel

    // Null until the display type has been restored in onCreate
    fun getDisplayTypeIfInitialized(): DisplayType? =
        if (this::displayType.isInitialized) displayType else null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves displayType so onCreate can prefer the saved state over the arguments.
        outState.putSerializable(displayTypeKey, displayType)
    }

    override fun onResume() {
        super.onResume()
        // Rechecks write access each time the fragment returns to the foreground.
        refreshEditMode()
    }

    override fun onPause() {
        super.onPause()
        // Turns the activity's edit action off while this fragment is not in front.
        activity.setEditProfileEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fieldsRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        ViewCompat.setNestedScrollingEnabled(fieldsRecyclerView, false)
        // The adapter starts empty, and updateFields supplies its rows; the divider decoration is
        // built from the same adapter.
        val adapter = ProfileAdapter(activity, mutableListOf())
        fieldsRecyclerView.adapter = adapter
        fieldsRecyclerView.addItemDecoration(ItemDividerDecoration(adapter))
        // Fills the list right away from the ViewModel's current value.
        updateFields()
    }

    override fun refresh() {
        // Opens a form only when the user has PROFILE_WRITE on this animal; otherwise refresh does
        // nothing.
        if (activity.matchesFilter(activity.animalKey, AccessLevel.PROFILE_WRITE)) {
            val key = activity.animalKey
            val name = activity.animalName
            when (displayType) {
                DisplayType.MAIN -> FragmentNavigator.showAnimalProfileForm(activity, key, name)
                DisplayType.RELATION -> FragmentNavigator.showIntervenantsForm(activity, key, name)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AnimalActivity
        (savedInstanceState ?: arguments)!!.apply {
            displayType = getSerializable(displayTypeKey) as DisplayType
        }
        // Providers scoped to the activity return the same ViewModel instances the activity and
        // its other fragments get.
        mUserViewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
        mAnimalViewModel = ViewModelProvider(activity).get(AnimalViewModel::class.java)
        // With the fragment as lifecycle owner, LiveData calls these only while the fragment is at
        // least started.
        mAnimalViewModel.animalLiveData.observe(this) { updateFields() }
        mUserViewModel.animalsAccess.observe(this) { refreshEditMode() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState)
            .let {
                inflater.inflate(R.layout.fragment_profile, container, false)
            }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateFields() {
        // Loading or failed states give null, and orEmpty then turns that into an empty list.
        val animal = (mAnimalViewModel.animalLiveData.value as? ViewState.Success)?.value
        val fieldsRecyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        (fieldsRecyclerView.adapter as ProfileAdapter).setItems(
            when (displayType) {
                DisplayType.MAIN -> {
                    // The MAIN list always ends with one extra row: EmptyState for the owner and
                    // ErrorState for anyone else.
                    animal?.buildMainFields(activity, true, false, true)?.toMutableList()?.apply {
                        if (activity.isUserOwnerOfAnimal())
                            add(EmptyState())
                        else
                            add(ErrorState())
                    }.orEmpty()

                }
                DisplayType.RELATION -> {
                    // RELATION shows the intervenants fields and adds no trailing row.
                    animal?.buildIntervenantsFields(activity).orEmpty()
                }
            }
        )
    }

    fun refreshEditMode() {
        // The edit action is enabled exactly when refresh would open a form.
        activity.setEditProfileEnabled(
            activity.matchesFilter(activity.animalKey, AccessLevel.PROFILE_WRITE)
        )
    }

    companion object {
        private val displayTypeKey = "displayType"
        /**
         * The only path shown that sets the arguments onCreate expects.
         */
        fun newInstance(displayType: DisplayType): AnimalProfileFragment {
            val args = Bundle()
            val frag = AnimalProfileFragment()
            args.putSerializable(displayTypeKey, displayType)
            frag.arguments = args
            return frag
        }


        /**
         * Selects which field set updateFields builds and which form refresh opens.
         */
        enum class DisplayType {
            MAIN, RELATION
        }
    }
}
