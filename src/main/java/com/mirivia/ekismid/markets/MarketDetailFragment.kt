/*
 * Shows one animal's market ad, built from two LiveData streams of a view model keyed by the
 * animal id. onCreate reads the id from saved state or arguments, builds the view model through a
 * factory and observes both streams, so that a change in either re-renders the screen.
 * onViewCreated attaches the list adapter before the first render. renderMarket fills the list
 * only when the animal and the ad document have both loaded, and otherwise shows a loading or
 * error text. The publish row opens a dialog with this fragment as target, and onActivityResult
 * handles that request code, letting the owner of a draft or expired ad start a billing flow or
 * update the ad document.
 */
package com.mirivia.ekismid.markets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.AnimalMarketViewModel
import com.mirivia.ekismid.DocumentResult
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.PublicationPeriod
import com.mirivia.ekismid.R
import com.mirivia.ekismid.Selectable
import com.mirivia.ekismid.ViewState
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.adapters.ProfileAdapter
import com.mirivia.ekismid.contracts.Refreshable
import com.mirivia.ekismid.model.PublishRequest
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.PhotoGallery
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.MarketState
import com.mirivia.ekismid.market.MarketUIDescription
import com.mirivia.ekismid.market.MarketVideo
import com.mirivia.ekismid.util.documentMarket
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.google.firebase.storage.StorageReference
import widget.recycler.divider.ItemDividerDecoration
import timber.log.Timber

class MarketDetailFragment : Fragment(), Refreshable,
    Selectable {

    /**
     * Set in onCreate by casting the host, so the host must be a BaseActivity or onCreate throws
     * ClassCastException.
     */
    private lateinit var activity: BaseActivity
    /**
     * Saved in onSaveInstanceState, so a recreated fragment reads the same id back before it falls
     * back to its arguments.
     */
    private lateinit var animalId: String
    private lateinit var marketViewModel: AnimalMarketViewModel

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ANIMAL_ID_KEY, animalId)
    }

    /**
     * The adapter must be attached here, because renderMarket casts the list's adapter to
     * ProfileAdapter and would fail on a null adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val profileAdapter = ProfileAdapter(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMarketInfo).adapter =
            profileAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMarketInfo).addItemDecoration(
            ItemDividerDecoration(profileAdapter)
        )
        // Editing starts off and is turned on only by renderMarket, once the loaded ad belongs to
        // the current user.
        activity.setEditProfileEnabled(false)
        renderMarket()
    }

    /**
     * Uses the same two-state check as renderMarket; only the ad's owner is sent to the own-ad
     * screen, and in every other case refresh does nothing.
     */
    override fun refresh() {
        val animalViewState = marketViewModel.animalLiveData.value
        val marketViewState = marketViewModel.marketResult.value
        if (animalViewState is ViewState.Success && animalViewState.value != null) {
            if (marketViewState is ViewState.Success && marketViewState.value is DocumentResult.DocumentSuccess<MarketAd>) {
                val market = marketViewState.value.document
                if (activity.userKey == market.user.id) {
                    FragmentNavigator.showOwnMarketAd(activity, market)
                }
            }
        }
    }

    /**
     * Always reports false, and as a side effect turns the edit-profile control off again.
     */
    override fun isEnabled(): Boolean {
        activity.setEditProfileEnabled(false)
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only publication results with result code RESULT_FIRST_USER are handled. In that case
        // data must carry the publication type, or the !! and the cast throw.
        if (requestCode == REQUEST_CODE_PUBLICATION && resultCode == Activity.RESULT_FIRST_USER) {
            // The extra must hold an AdDuration, or the cast throws ClassCastException.
            val publicationPeriod = data!!.getSerializableExtra(MarketPublicationFragment.INTENT_PUBLICATION_TYPE) as AdDuration
            Timber.tag("publicationType")
                .d("$publicationPeriod")
            // When the application has no marketExchange, the whole publication result is dropped.
            val app = activity.application as MyApplication
            if (app.marketExchange != null) {
                val animalViewState = marketViewModel.animalLiveData.value
                val marketViewState = marketViewModel.marketResult.value
                if (animalViewState is ViewState.Success && animalViewState.value != null) {
                    if (marketViewState is ViewState.Success && marketViewState.value is DocumentResult.DocumentSuccess<MarketAd>) {
                        val market = marketViewState.value.document
                        val uid = activity.userKey
                        // Only the owner may publish a draft or re-publish an expired ad
                        if (market.user.id == uid && ((market.state is MarketState.DraftState) || (market.state is MarketState.PublishedState && market.state.isExpired()))) {
                            // The cast assumes the host is a UserActivity; any other BaseActivity
                            // host throws here.
                            val billingLifecycleObserver = (activity as UserActivity).billingLifecycleObserver
                            // The 30-day and 60-day periods go through billing with animalId,
                            // while the 90-day period skips billing and writes its publication map
                            // straight to the ad document of market.animal.id. Any other
                            // AdDuration value is ignored.
                            when (publicationPeriod) {
                                AdDuration.DAYS30 -> billingLifecycleObserver.startMarketSubscriptionFlow(
                                    PublicationPeriod.DAYS30,
                                    animalId
                                )
                                AdDuration.DAYS60 -> billingLifecycleObserver.startMarketSubscriptionFlow(
                                    PublicationPeriod.DAYS60,
                                    animalId
                                )
                                AdDuration.DAYS90 -> activity.firestore.documentMarket(
                                    market.animal.id
                                )
                                    .update(PublicationPeriod.DAYS90.toPublicationMap())
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The same key serves the creation arguments and the saved state, which lets onCreate read
         * either bundle the same way.
         */
        private val ANIMAL_ID_KEY = "animalId"

        /**
         * Shares the dialog's own constant, so the request code set as target in renderMarket
         * matches the one checked in onActivityResult.
         */
        private const val REQUEST_CODE_PUBLICATION = MarketPublicationFragment.RESULT_PUBLICATION

        /**
         * The id must arrive here, since onCreate throws on the !! when neither saved state nor
         * arguments hold it.
         */
        fun newInstance(animalId: String): MarketDetailFragment {
            val arguments = Bundle()
            arguments.putString(ANIMAL_ID_KEY, animalId)
            val fragment = MarketDetailFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        val bundle = savedInstanceState ?: arguments
        animalId = bundle!!.getString(ANIMAL_ID_KEY)!!
        // The factory runs only when this fragment's ViewModelStore has no AnimalMarketViewModel
        // yet; across configuration changes the existing one, with its loaded data, is returned
        // instead.
        marketViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (!modelClass.isAssignableFrom(AnimalMarketViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
                @Suppress("UNCHECKED_CAST")
                return AnimalMarketViewModel(animalId) as T
            }
        }).get(
            AnimalMarketViewModel::class.java)
        // Both streams call renderMarket, which rereads both values itself, so the emitted value
        // is not used and every change redraws the whole list.
        marketViewModel.animalLiveData.observe(this,
            Observer { renderMarket() })
        marketViewModel.marketResult.observe(this,
            Observer { renderMarket() })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_market, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Picks one of two outcomes. When the animal is Success with a non-null value and the ad is
     * Success holding a DocumentSuccess, it builds the item list and returns early; every other
     * combination falls through to the loading or error text below.
     */
    private fun renderMarket() {
        val animalViewState = marketViewModel.animalLiveData.value
        val marketViewState = marketViewModel.marketResult.value
        if (animalViewState is ViewState.Success && animalViewState.value != null) {
            if (marketViewState is ViewState.Success && marketViewState.value is DocumentResult.DocumentSuccess<MarketAd>) {
                val animal = animalViewState.value
                val market = marketViewState.value.document
                activity.setEditProfileEnabled(activity.userKey == market.user.id)
                activity.setToolbarTitle(market.title)
                val photoUrls = mutableListOf<StorageReference>()
                // The main photo is added, as the first entry, only for a CloudflareVideo ad;
                // other ads show just the animal's photo list.
                if (market.video is MarketVideo.CloudflareVideo) {
                    val mainPhotoStorageReference = animal.getMainPhotoStorageReference(activity.storage)
                    if (mainPhotoStorageReference != null) {
                        photoUrls.add(mainPhotoStorageReference)
                    }
                }
                val photosStorageReference = animal.getPhotosStorageReference(activity.storage)
                if (photosStorageReference != null) {
                    photoUrls.addAll(photosStorageReference)
                }
                val loadingView = requireView().findViewById<TextView>(R.id.textViewLoading)
                // The loading text may have been shown by an earlier call, so it is hidden again
                // once the data has loaded.
                loadingView.visibility = View.GONE
                val marketInfoView = requireView().findViewById<RecyclerView>(R.id.recyclerViewMarketInfo)
                val adapter = marketInfoView.adapter as ProfileAdapter
                val items = mutableListOf<Any>()
                // The publish row's callback opens the publication dialog with this fragment as
                // target, so its choice comes back to onActivityResult under
                // REQUEST_CODE_PUBLICATION.
                items.add(PublishRequest(market, animal) {
                    val fragment = MarketPublicationFragment.newInstance(
                        MarketAdState.LoadedAdState(
                            market
                        )
                    )
                    fragment.setTargetFragment(this, REQUEST_CODE_PUBLICATION)
                    fragment.show(activity.supportFragmentManager, MarketPublicationFragment.getTag())
                })
                // The gallery row is left out entirely when neither the main photo nor the photo
                // list gave a reference.
                if (photoUrls.isNotEmpty()) {
                    items.add(
                        PhotoGallery(
                            "",
                            photoUrls
                        )
                    )
                }
                items.add(getString(R.string.description))
                items.add(
                    MarketUIDescription(
                        market.description,
                        market.getLocaleDescription()
                ))
                items.addAll(animal.buildMainFields(activity, false, true, false))
                // The link to the animal's own record is added only for the ad's owner.
                if (market.user.id == activity.userKey) {
                    items.add(FieldState.AnimalLink(market.animal.id))
                }
                // The whole list is replaced each time, so item order follows the order built
                // above: publish row, optional gallery, description header and text, animal
                // fields, optional link.
                adapter.setItems(items)
                return
            }
        }
        // Loading in either stream gives the loading text. Any other case gives the error text,
        // for example an animal in Success with the ad in Success whose value is not a
        // DocumentSuccess.
        val loadingAnimal = animalViewState is ViewState.Loading || marketViewState is ViewState.Loading
        val loadingView = requireView().findViewById<TextView>(R.id.textViewLoading)
        loadingView.text = if (loadingAnimal) getString(R.string.market_details_loading)  else getString(R.string.market_details_loading_error)
        loadingView.visibility = View.VISIBLE
        val marketInfoView = requireView().findViewById<RecyclerView>(R.id.recyclerViewMarketInfo)
        val adapter = marketInfoView.adapter as ProfileAdapter
        // Clears rows left from an earlier successful render, so stale ad data is not shown
        // beneath the message.
        adapter.setItems(emptyList())
    }
}
