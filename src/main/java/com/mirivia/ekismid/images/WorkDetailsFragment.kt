/*
 * Shows one training or care record for an animal and lets the user open its edit form when
 * allowed. onCreate takes the record's identifiers from the arguments or saved state, builds a
 * WorkViewModel for that record, and observes it together with the activity-scoped
 * UserDataViewModel's access map. Record results fill a ProfileAdapter list, and access results
 * turn the activity's edit control on or off through updateWriteAccess. refresh, from the
 * Refreshable contract, uses the same two states to open the edit form or explain why editing is
 * refused.
 */
package com.mirivia.ekismid.images

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.WorkType
import com.mirivia.ekismid.WorkViewModel
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.adapters.ProfileAdapter
import com.mirivia.ekismid.contracts.Refreshable
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel
import com.mirivia.ekismid.model.Work
import com.mirivia.ekismid.util.applySrcAtopColorFilter
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.afollestad.materialdialogs.MaterialDialog
import widget.recycler.divider.ItemDividerDecoration

class WorkDetailsFragment : Fragment(), Refreshable {

    /**
     * Set in onCreate from the host, and the cast throws unless the host is a BaseActivity.
     */
    private lateinit var activity: BaseActivity
    private lateinit var workType: WorkType
    private lateinit var workId: String
    private lateinit var animalId: String
    private lateinit var animalName: String

    private lateinit var userViewModel: UserDataViewModel
    private lateinit var workViewModel: WorkViewModel

    companion object {
        private const val WORK_TYPE_KEY = "workType"
        private const val WORK_ID_KEY = "workId"
        private const val ANIMAL_ID_KEY = "animalId"
        private const val ANIMAL_NAME_KEY = "animalName"

        /**
         * Stores all four values under the same keys that onCreate and onSaveInstanceState use.
         */
        fun newInstance(workType: WorkType, workId:String, animalId:String, animalName:String): WorkDetailsFragment {
            val fragment = WorkDetailsFragment()
            val arguments = Bundle().apply {
                putSerializable(WORK_TYPE_KEY, workType)
                putString(WORK_ID_KEY, workId)
                putString(ANIMAL_ID_KEY, animalId)
                putString(ANIMAL_NAME_KEY, animalName)
            }
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = super.getActivity() as BaseActivity

        // Saved state takes priority over the arguments so a recreated fragment keeps its values.
        // If both bundles are null, the lateinit fields stay unset and the first read throws, so
        // the fragment must come from newInstance. A missing key makes the cast or the !! throw.
        val restored = savedInstanceState ?: arguments
        restored?.let {
            workType = it.getSerializable(WORK_TYPE_KEY) as WorkType
            workId = it.getString(WORK_ID_KEY)!!
            animalId = it.getString(ANIMAL_ID_KEY)!!
            animalName = it.getString(ANIMAL_NAME_KEY)!!
        }

        // Scoped to the activity, so the access map is shared with the activity's other users of
        // this model. Any state other than Success is passed on as null, which disables editing.
        userViewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
        userViewModel.animalsAccess.observe(this, Observer {
            updateWriteAccess(
                when (it) {
                    is ViewState.Success -> it.value
                    else -> null }
            )
        })

        // Must run after the fields above are set, because the factory reads animalId, workType
        // and workId from this fragment when it first creates the model.
        workViewModel = ViewModelProvider(this, WorkViewModelFactory(WorkViewModel::class.java, this)).get(WorkViewModel::class.java)
        // With the fragment as lifecycle owner, values arrive only once it is started, which is
        // after onViewCreated has attached the adapter that loadFields casts.
        workViewModel.liveResult.observe(this, Observer {
            loadFields(
                when (it) {
                    is ViewState.Success -> it.value
                    else -> null }
            )
        })
    }

    /**
     * Writes the same keys as newInstance, so onCreate reads either bundle the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(WORK_TYPE_KEY, workType)
        outState.putString(WORK_ID_KEY, workId)
        outState.putString(ANIMAL_ID_KEY, animalId)
        outState.putString(ANIMAL_NAME_KEY, animalName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_works, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Editing is switched off while the fragment is paused. It is switched back on only by
        // updateWriteAccess, from the current zone map when the fragment resumes.
        activity.setEditProfileEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        updateWriteAccess(
            when (val state = userViewModel.animalsAccess.value) {
                is ViewState.Success -> state.value
                else -> null
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Turning off nested scrolling lets an enclosing scrolling parent handle the list's
        // scrolling.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        val animalNameTextView = requireView().findViewById<TextView>(R.id.textViewTitle)
        animalNameTextView.text = animalName

        val picture = requireView().findViewById<ImageView>(R.id.imageViewIcon)
        // Training shows no icon, and care shows a tinted one. The drawable is mutated first so
        // the color filter does not change the state shared with other drawables from the same
        // resource.
        when (workType) {
            WorkType.TRAINING -> {
                picture.setImageDrawable(null)
            }
            WorkType.CARE -> {
                picture.setImageDrawable(ContextCompat.getDrawable(activity, 2131230963)!!.mutate().apply {
                    applySrcAtopColorFilter(activity.blueColor)
                })
            }
        }

        activity.setToolbarTitle(getString(R.string.work_details))

        // Starts empty, and loadFields replaces its items with the record's fields.
        val adapter = ProfileAdapter(activity, listOf())
        val rvData = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rvData.adapter = adapter

        rvData.addItemDecoration(ItemDividerDecoration(adapter))

        // Current values are read directly because the observers are tied to the fragment rather
        // than its view, so a recreated view would not get an unchanged value again.
        loadFields(
            when (val state = workViewModel.liveResult.value) {
                is ViewState.Success -> state.value
                else -> null
            }
        )

        updateWriteAccess(
            when (val state = userViewModel.animalsAccess.value) {
                is ViewState.Success -> state.value
                else -> null
            }
        )
    }

    /**
     * Acts only when both states are Success and the access map has an entry for animalId;
     * otherwise it does nothing. The record itself is not used and only has to be loaded.
     */
    override fun refresh() {
        userViewModel.animalsAccess.value?.let {
            (if (it is ViewState.Success) it.value else null)?.let { zoneMap ->

                workViewModel.liveResult.value?.let { state ->
                    (if (state is ViewState.Success) state.value else null)?.let { _ ->

                        zoneMap[animalId]?.also { zone ->
                            val userKey: String = activity.userKey
                            // Uses the same mapping as updateWriteAccess, so the edit control and
                            // this check agree on which write level the record needs.
                            val accessLevel = when (workType) {
                                WorkType.TRAINING -> AccessLevel.TRAINING_WRITE
                                WorkType.CARE -> AccessLevel.CARES_WRITE
                            }

                            // With write access it opens the edit form, passing whether the zone
                            // is a horse so the form can depend on it.
                            if (zone.hasAccess(userKey, accessLevel)) {
                                val isAHorse = zone.isAHorse()
                                FragmentNavigator.showWorkForm(activity, animalId, animalName, workId, workType, isAHorse)
                            } else {
                                // Without write access, an unlocked zone shows a refusal dialog
                                // for the record's type. A locked zone shows the premium dialog,
                                // but only if the activity contains the animal; otherwise nothing
                                // is shown.
                                if (zone.status.isUnlocked()) {
                                    when (workType) {
                                        WorkType.TRAINING -> {
                                            val builder = MaterialDialog.Builder(activity)
                                            builder.content(R.string.calendar_add_new_no_allowed_for_trainings)
                                            builder.positiveText(android.R.string.ok)
                                            builder.show()
                                        }
                                        WorkType.CARE -> {
                                            val builder = MaterialDialog.Builder(activity)
                                            builder.content(R.string.calendar_add_new_no_allowed_for_cares)
                                            builder.positiveText(android.R.string.ok)
                                            builder.show()
                                        }
                                    }
                                } else {
                                    if (activity.containsAnimal(animalId)) {
                                        activity.showAnimalPremiumDialog(
                                            animalName,
                                            animalId
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives false when the map is null or has no entry for animalId, and otherwise the zone's
     * hasAccess result. For example, a CARE record checks CARES_WRITE, so a zone granting only
     * TRAINING_WRITE disables editing.
     */
    private fun updateWriteAccess(result: Map<String, UserAnimalsAccess>?) {
        activity.setEditProfileEnabled(
            result?.let { _zoneMap ->
                _zoneMap[animalId]?.let { zone ->
                    val userKey: String = activity.userKey
                    val accessLevel = when (workType) {
                        WorkType.TRAINING -> AccessLevel.TRAINING_WRITE
                        WorkType.CARE -> AccessLevel.CARES_WRITE
                    }
                    zone.hasAccess(userKey, accessLevel)
                }
            } ?: false)
    }

    /**
     * Called from the observer and from onViewCreated; requireView throws if it runs while there
     * is no view.
     */
    private fun loadFields(work: Work?) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // This cast assumes the ProfileAdapter attached in onViewCreated. A null work clears the
        // list rather than leaving old rows.
        val adapter = recyclerView.adapter as ProfileAdapter
        adapter.items = work?.buildFields(activity, animalId) ?: listOf()
    }

    /*************************************************************
     * VIEW MODELS
     *************************************************************/

    class WorkViewModelFactory(private val viewModelClass: Class<*>, private val fragment: WorkDetailsFragment) : ViewModelProvider.Factory {
        /**
         * The cast is sound only because the check below allows a T that WorkViewModel can be
         * assigned to.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Builds the model from the fragment's current fields and throws for any requested
            // class that the configured class cannot be assigned to.
            return modelClass
                .takeIf { it.isAssignableFrom(viewModelClass) }
                ?.let { WorkViewModel(fragment.animalId, fragment.workType, fragment.workId) as T }
                ?: throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
