/*
 * Bottom sheet that lists the user's animals that can still be put on the market, then hands the
 * chosen one back to the fragment that opened it. It shows the list only once two activity-scoped
 * LiveData values, the user's animal access map and the user's market ads, are both Success.
 * Tapping an animal starts a fetch of its full profile through a view model scoped to this
 * fragment. If the fetched profile has a birth date and a main photo, the sheet returns a
 * MarketAnimal through the target fragment's onActivityResult and dismisses itself. Otherwise it
 * shows a dialog naming the missing fields.
 */
package com.mirivia.ekismid.market.form

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.CollectionResult
import com.mirivia.ekismid.MarketFormAnimalsListViewModel
import com.mirivia.ekismid.R
import com.mirivia.ekismid.UserDataViewModel
import com.mirivia.ekismid.UserMarketsViewModel
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.AnimalProfileExtended
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketAnimal
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MarketFormAnimalsListFragment : BottomSheetDialogFragment() {

    /**
     * Callers use requestCode with setTargetFragment; the result Intent carries the MarketAnimal
     * under animalExtraKey with resultCode RESULT_FIRST_USER.
     */
    companion object {
        val tag = "MarketFormAnimalsListFragment"
        val animalExtraKey = "animal"
        val requestCode = 4356
        val resultCode = Activity.RESULT_FIRST_USER
    }

    private lateinit var activity: UserActivity
    private lateinit var mUserViewModel: UserDataViewModel
    private lateinit var mMyMarketsViewModel: UserMarketsViewModel
    private lateinit var mMarketFormAnimalsListViewModel: MarketFormAnimalsListViewModel

    /**
     * Rebuilds the list from the current values of both LiveData. It is called by each of their
     * observers and by onViewCreated, so it must work whatever order the values arrive in.
     */
    private fun updateAnimalList() {
        val animals = mUserViewModel.animalsAccess.value
        val myMarkets = mMyMarketsViewModel.markets.value
        if (animals is ViewState.Success<Map<String, UserAnimalsAccess>> && myMarkets is ViewState.Success<CollectionResult<MarketAd>> && myMarkets.value is CollectionResult.CollectionSuccess) {
            // These are the IDs of animals that already appear in one of the user's ads.
            val animalsUsedInMarket = myMarkets.value.items.map { it.animal.id }

            val animalsAdapter = (requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).adapter as MarketFormAnimalsAdapter)
            // A row is kept only if the current user has OWNER access and the animal has no ad
            // yet. For example, if the user owns A, B and C and B has an ad, the list shows A and
            // C.
            animalsAdapter.animals = animals.value.values.filter { it.hasAccess(activity.userKey, UserAnimalsAccess.Companion.AccessLevel.OWNER) && !animalsUsedInMarket.contains(it.animalId) }
            requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).visibility  = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBarAnimals).visibility = View.GONE
        }else {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).visibility  = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBarAnimals).visibility = View.VISIBLE
            (requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).adapter as MarketFormAnimalsAdapter).animals = null
        }
        // The listener is set again on every refresh. Blank ID and name open the profile form to
        // create a new animal.
        requireView().findViewById<TextView>(R.id.addAnimalButton).setOnClickListener {
            FragmentNavigator.showAnimalProfileForm(activity, "", "")
        }
    }

    //region Lifecycle
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        return inflater.inflate(R.layout.fragment_market_form_animals_list, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new fetch starts only when there is no result yet, the last fetch failed, or it
        // returned a non-null animal. Taps are ignored while a fetch is Loading or after a Success
        // with a null value.
        val onAnimalClick: (UserAnimalsAccess) -> Unit = { animal ->
            val fetchAnimalsResult : ViewState<AnimalProfileExtended?>? = mMarketFormAnimalsListViewModel.animalsResult.value
            if (fetchAnimalsResult == null || fetchAnimalsResult is ViewState.Failure || (fetchAnimalsResult is ViewState.Success && fetchAnimalsResult.value != null)) {
                mMarketFormAnimalsListViewModel.fetchAnimals(activity, animal.animalId)
            }
        }
        // The adapter is built here because it needs the view. The divider decoration reads its
        // drawables from this same adapter.
        val animalsAdapter = MarketFormAnimalsAdapter(context!!, onAnimalClick)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).adapter = animalsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAnimals).addItemDecoration(widget.recycler.divider.ItemDividerDecoration(animalsAdapter))
        // Fills the list right away from whatever values the LiveData already hold.
        updateAnimalList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a UserActivity, or this cast throws.
        activity = getActivity() as UserActivity
        mUserViewModel = ViewModelProvider(activity).get(UserDataViewModel::class.java)
        // Observers tied to the fragment's lifecycle only receive values once it is started, which
        // comes after onViewCreated, so requireView succeeds in updateAnimalList.
        mUserViewModel.animalsAccess.observe(this, Observer {
            updateAnimalList()
        })
        mMyMarketsViewModel = ViewModelProvider(activity, MyMarketsViewModelFactory(UserMarketsViewModel::class.java)).get(UserMarketsViewModel::class.java)
        mMyMarketsViewModel.markets.observe(this, Observer {
            updateAnimalList()
        })
        // This view model is scoped to this fragment, so each new sheet starts with a fresh fetch
        // state.
        mMarketFormAnimalsListViewModel =
            ViewModelProvider(
                this,
                MarketFormAnimalsViewModelFactory(MarketFormAnimalsListViewModel::class.java)
            )
                .get(MarketFormAnimalsListViewModel::class.java)

        mMarketFormAnimalsListViewModel.animalsResult.observe(this, Observer {
            // Loading shows the overlay that covers the list. Success and Failure both hide it,
            // and a failure shows no message.
            if (it is ViewState.Loading) {
                val fl = requireView().findViewById<FrameLayout>(R.id.frameLayoutProgressBar)
                fl.visibility = View.VISIBLE
            } else if (it is ViewState.Success) {
                val fl = requireView().findViewById<FrameLayout>(R.id.frameLayoutProgressBar)
                fl.visibility = View.GONE

                // A Success with a null animal only hides the overlay.
                it.value?.let { animal ->
                    val animalBirthdate = animal.birthDate
                    // A photo URL that is empty or only whitespace counts as missing.
                    val animalPictureUrl = animal.mainPhoto?.trim()?.takeIf { x -> x.isNotEmpty() }
                    if (animalBirthdate != null && animalPictureUrl != null) {
                        // Without a target fragment the chosen animal is not delivered, but the
                        // sheet still dismisses.
                        this@MarketFormAnimalsListFragment.targetFragment?.let { fragment ->
                            val data = Intent()
                            data.putExtra(animalExtraKey, MarketAnimal(animal.id, animalBirthdate, animal.gender, animal.species, animalPictureUrl))
                            fragment.onActivityResult(requestCode, resultCode, data)
                        }
                        dismiss()
                    } else {
                        // Only the missing labels are listed after the prefix. If both are
                        // missing, they are joined as "birth date label, picture label".
                        val message = buildString {
                            append("Un ou plusieurs éléments manquent dans les informations de votre cheval : ")
                            append(mutableListOf<String>().apply {
                                if (animalBirthdate == null) add(getString(R.string.animal_birthdate))
                                if (animalPictureUrl == null) add(getString(R.string.animal_profile_picture))
                            }.joinToString(", "))
                        }
                        // The positive callback opens this animal's profile form so the missing
                        // fields can be filled.
                        com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.forms_error_title).content(message).negativeText("Modifier plus tard").positiveText("Modifier maintenant").onPositive { dialog, which ->
                            FragmentNavigator.showAnimalProfileForm(activity, animal.id, animal.name)
                        }.show()
                    }
                }
            }
            else if (it is  ViewState.Failure) {
                val fl = requireView().findViewById<FrameLayout>(R.id.frameLayoutProgressBar)
                fl.visibility = View.GONE
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //endregion

    private class MyMarketsViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {
        /**
         * A new UserMarketsViewModel is returned only when the requested class is a supertype of
         * the configured one. Any other class throws.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                return UserMarketsViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    private class MarketFormAnimalsViewModelFactory(private val viewModelClass: Class<*>) : ViewModelProvider.Factory {
        /**
         * This follows the same rule as MyMarketsViewModelFactory, but creates a
         * MarketFormAnimalsListViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                return MarketFormAnimalsListViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
