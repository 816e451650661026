/*
 * Shows one user's access to an animal profile, lets the viewer change that user's permission
 * switches, and then either saves them to the database or removes the access. newInstance packs
 * the AnimalUser and the new-request flag into arguments. onCreate restores them from saved state
 * or arguments, and onCreateView inflates the layout. onViewCreated then binds the switches and
 * click handlers. The AnimalUser subtype picks the database node: StandardUser uses the
 * access-request reference and AdminUser uses the sharing reference. Both save and remove end with
 * onBackPressed on the hosting AnimalActivity.
 */
package com.mirivia.ekismid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.AnimalActivity
import com.mirivia.ekismid.model.AnimalUser
import com.mirivia.ekismid.util.getAnimalProfileAccessRequestUserRef
import com.mirivia.ekismid.util.getAnimalProfileAccessSharingUserRef

class ShareManagerFragment : Fragment() {
    /**
     * When true, the remove link is hidden. It is read in onCreate and written back in
     * onSaveInstanceState.
     */
    private var newShareRequest = false
    /**
     * Set in onCreate. It supplies the database and animalKey that every reference helper call
     * here needs.
     */
    private lateinit var activity: AnimalActivity
    private lateinit var animalUser: AnimalUser

    /**
     * Uses the same keys onCreate reads, so a recreated fragment takes this bundle instead of its
     * original arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_ANIMAL_USER, animalUser)
        outState.putBoolean(ARG_IS_NEW_SHARE_REQUEST, newShareRequest)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewUserName).text = animalUser.profile.safeUserName
        requireView().findViewById<Switch>(R.id.switchProfilEdit).isChecked =
            animalUser.permissions.profileEdit
        // Creating trainings is only possible together with reading them
        requireView().findViewById<Switch>(R.id.switchTrainingsRead)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Turning read back on only re-enables create; it leaves it unchecked, so the
                    // user must opt in again.
                    requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isEnabled = true
                } else {
                    // Unchecking before disabling means a disabled create switch always reads
                    // false when Save collects the switch states.
                    requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isChecked = false
                    requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isEnabled = false
                }
            }
        // Create is set before read, so the read listener or the check below can still clear it.
        // Example: stored trainingsRead=false and trainingsCreate=true gives an unchecked,
        // disabled create switch, and Save writes trainingsCreate=false.
        requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isChecked =
            animalUser.permissions.trainingsCreate
        requireView().findViewById<Switch>(R.id.switchTrainingsRead).isChecked =
            animalUser.permissions.trainingsRead
        // Needed because the listener fires only when the checked state changes; if read was
        // already unchecked, setting it to false triggers nothing.
        if (!animalUser.permissions.trainingsRead) {
            requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isChecked = false
            requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isEnabled = false
        }

        // Creating cares is only possible together with reading them
        requireView().findViewById<Switch>(R.id.switchCaresRead)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    requireView().findViewById<Switch>(R.id.switchCaresCreate).isEnabled = true
                } else {
                    requireView().findViewById<Switch>(R.id.switchCaresCreate).isChecked = false
                    requireView().findViewById<Switch>(R.id.switchCaresCreate).isEnabled = false
                }
            }
        // Same ordering as the trainings pair: create first, then read, so a false read still
        // overrides a stored create.
        requireView().findViewById<Switch>(R.id.switchCaresCreate).isChecked =
            animalUser.permissions.caresCreate
        requireView().findViewById<Switch>(R.id.switchCaresRead).isChecked =
            animalUser.permissions.caresRead
        if (!animalUser.permissions.caresRead) {
            requireView().findViewById<Switch>(R.id.switchCaresCreate).isChecked = false
            requireView().findViewById<Switch>(R.id.switchCaresCreate).isEnabled = false
        }

        // A new request has no existing access to revoke, so the remove link is hidden.
        if (newShareRequest) {
            requireView().findViewById<TextView>(R.id.textViewRemoveShare).visibility =
                View.GONE
        } else {
            when (animalUser) {
                is AnimalUser.StandardUser -> {
                    requireView().findViewById<TextView>(R.id.textViewRemoveShare).text =
                        getString(R.string.animal_sharing_revoke_request)
                    requireView().findViewById<TextView>(R.id.textViewRemoveShare)
                        .setOnClickListener {
                            // removeValue is not awaited; the fragment closes at once, whatever
                            // the outcome of the write.
                            getAnimalProfileAccessRequestUserRef(
                                activity.database,
                                activity.animalKey,
                                animalUser.profile.id
                            ).removeValue()
                            activity.onBackPressed()
                        }
                }
                is AnimalUser.AdminUser -> {
                    requireView().findViewById<TextView>(R.id.textViewRemoveShare).text =
                        getString(R.string.animal_sharing_revoke)
                    requireView().findViewById<TextView>(R.id.textViewRemoveShare)
                        .setOnClickListener {
                            getAnimalProfileAccessSharingUserRef(
                                activity.database,
                                activity.animalKey,
                                animalUser.profile.id
                            ).removeValue()
                            activity.onBackPressed()
                        }
                }
            }
            // Set explicitly so the link shows whatever visibility it had when inflated.
            requireView().findViewById<TextView>(R.id.textViewRemoveShare).visibility =
                View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.buttonSave).setOnClickListener {
            // The names are copied unchanged from animalUser. The permissions are read from the
            // switches at click time, so a disabled create switch contributes false.
            val update = hashMapOf<String, Any>(
                "profile" to
                        hashMapOf("firstName" to animalUser.profile.firstName, "lastName" to animalUser.profile.lastName),
                "permissions" to
                        hashMapOf(
                            "profileEdit" to requireView().findViewById<Switch>(R.id.switchProfilEdit).isChecked,
                            "trainingsCreate" to requireView().findViewById<Switch>(R.id.switchTrainingsCreate).isChecked,
                            "trainingsRead" to requireView().findViewById<Switch>(R.id.switchTrainingsRead).isChecked,
                            "caresCreate" to requireView().findViewById<Switch>(R.id.switchCaresCreate).isChecked,
                            "caresRead" to requireView().findViewById<Switch>(R.id.switchCaresRead).isChecked,
                        )
            )
            // updateChildren replaces the profile and permissions children at the chosen node and
            // leaves its other children as they are.
            when (animalUser) {
                is AnimalUser.StandardUser -> getAnimalProfileAccessRequestUserRef(
                    activity.database,
                    activity.animalKey,
                    animalUser.profile.id
                ).updateChildren(update)
                is AnimalUser.AdminUser -> getAnimalProfileAccessSharingUserRef(
                    activity.database,
                    activity.animalKey,
                    animalUser.profile.id
                ).updateChildren(update)
            }
            activity.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = getActivity() as AnimalActivity
        // Saved state takes precedence over the arguments. The !! throws if both are null, which
        // happens when the fragment was not built through newInstance.
        val safeSavedInstanceState = (savedInstanceState ?: arguments)!!
        animalUser = safeSavedInstanceState.getSerializable(ARG_ANIMAL_USER) as AnimalUser
        newShareRequest = safeSavedInstanceState.getBoolean(ARG_IS_NEW_SHARE_REQUEST)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_share_manager,
            container,
            false
        )
    }

    companion object {
        private const val ARG_ANIMAL_USER: String = "animalUser"
        private const val ARG_IS_NEW_SHARE_REQUEST: String = "isNewShareRequest"

        /**
         * Puts both values in the arguments bundle, which survives recreation, so onCreate can
         * read them even before any saved state exists.
         */
        fun newInstance(animalUser: AnimalUser, isNewShareRequest: Boolean): ShareManagerFragment {
            val fragment = ShareManagerFragment()
            val arguments = Bundle()
            arguments.putSerializable(
                ARG_ANIMAL_USER,
                animalUser
            )
            arguments.putBoolean(ARG_IS_NEW_SHARE_REQUEST, isNewShareRequest)

            fragment.arguments = arguments
            return fragment
        }
    }
}
