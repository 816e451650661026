/*
 * Holds the editable fields of a market ad form and saves them to Firestore, either updating an
 * existing ad or creating a new one whose document id is the animal's id. The constructor's
 * MarketAdState decides which mode applies. For a LoadedAdState, init fills the fields from the
 * stored ad; for an EmptyAdState, it fills them from the locale and the user profile. The UI
 * changes the public fields and then calls updateOrNewMarketAd, which copies them, runs validate,
 * re-reads the Firestore document, may delete an old Cloudflare video and upload a new one, and
 * finally writes the document, reporting progress through callbacks. All of this runs on a
 * Main-dispatcher scope that is cancelled in onCleared.
 */
package com.mirivia.ekismid

import android.content.Context
import androidx.lifecycle.ViewModel
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.ekismid.DocumentResult.DocumentNotFound
import com.mirivia.ekismid.DocumentResult.DocumentSuccess
import com.mirivia.ekismid.FieldLabel.PredefinedLabel
import com.mirivia.ekismid.VoidResult.VoidSuccess
import com.mirivia.ekismid.market.AdDuration
import com.mirivia.ekismid.market.Currency
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketAdState
import com.mirivia.ekismid.market.MarketAdState.EmptyAdState
import com.mirivia.ekismid.market.MarketAdState.LoadedAdState
import com.mirivia.ekismid.market.MarketAnimal
import com.mirivia.ekismid.market.MarketEuroExchange
import com.mirivia.ekismid.market.MarketLocation
import com.mirivia.ekismid.market.MarketMedia
import com.mirivia.ekismid.market.MarketMedia.UriMedia
import com.mirivia.ekismid.market.MarketMedia.VideoMedia
import com.mirivia.ekismid.market.MarketPrice
import com.mirivia.ekismid.market.MarketUser
import com.mirivia.ekismid.market.MarketVideo.CloudflareVideo
import com.mirivia.ekismid.market.MarketVideo.FailedVideo
import com.mirivia.ekismid.market.MarketVideo.PendingVideo
import com.mirivia.ekismid.market.Price
import com.mirivia.ekismid.model.Result
import com.mirivia.ekismid.model.TextContent
import com.mirivia.ekismid.model.UserProfileExtended
import com.mirivia.ekismid.util.awaitDocument
import com.mirivia.ekismid.util.awaitVoidResult
import com.mirivia.ekismid.util.documentMarket
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.google.firebase.firestore.FirebaseFirestore
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * mUserId becomes the owner id of newly created ads. marketFormState is a val, so one instance
 * either edits or creates for its whole lifetime.
 */
class MarketFormViewModel(
    val mUserId: String,
    userProfile: UserProfileExtended?,
    val marketFormState: MarketAdState
) : ViewModel() {

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * The SupervisorJob keeps the scope usable for later saves if one child fails, and the Main
     * dispatcher lets callbacks and dialogs touch the UI directly.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Defaults to EUR and is replaced only when a loaded ad has a price.
     */
    var currency: Currency = Currency.EUR
    var animal: MarketAnimal? = null
    var title: String? = null
    var description: String? = null
    var hasPrice: Boolean = false
    var amount: BigDecimal? = null
    /**
     * country and video have no initializer; both branches of the when in init assign them.
     */
    var country: String
    var city: String? = null
    var email: String? = null
    var phone: String? = null
    var video: MarketMedia
    /**
     * Set once the previous Cloudflare video has been deleted, so a repeated save after a later
     * failure does not send the delete request again.
     */
    var videoRemoved: Boolean = false

    /**
     * Cancelling the job stops any save still suspended in this scope when the view model is
     * discarded.
     */
    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    init {

        when (marketFormState) {
            is LoadedAdState -> {
                val marketAd = marketFormState.marketAd
                animal = marketAd.animal
                title = marketAd.title
                description = marketAd.description
                val price = marketAd.price
                if (price != null) {
                    hasPrice = true
                    amount = price.price.amount
                    currency = price.price.currency
                }
                country = marketAd.location.country
                // An empty stored city is turned into null, matching how the save path treats
                // empty input.
                city = if (marketAd.location.city.isNullOrEmpty()) null else marketAd.location.city
                email = marketAd.user.email
                phone = marketAd.user.phone
                // Wrapping the stored video in VideoMedia lets the save path tell an unchanged
                // video from a newly picked file, which arrives as UriMedia.
                video = VideoMedia(marketAd.video)
            }
            is EmptyAdState -> {
                // A new ad starts with the device locale's country, for example "FR" for fr_FR.
                // Email and phone come from the profile only when one was passed.
                country = Locale.getDefault().country
                if (userProfile != null) {
                    email = userProfile.email
                    phone = userProfile.mobile
                }
                // New ads start with a PendingVideo, which the save path writes as is if no file
                // is picked.
                video = VideoMedia(PendingVideo())
            }
        }
    }

    /**
     * adDuration must be non-null when creating; for edits it is ignored and onSuccess receives
     * null instead. onLoadingStateChanged gets a message while work runs and null on every normal
     * exit.
     */
    fun updateOrNewMarketAd(
        context: Context,
        marketEuroExchange: MarketEuroExchange,
        adDuration: AdDuration?,
        onErrorFound: (List<FieldError<PredefinedLabel>>) -> Unit,
        onSuccess: (String, AdDuration?) -> Unit,
        onLoadingStateChanged: (TextContent?) -> Unit
    ) {

        coroutineScope.launch {
            when(marketFormState) {
                is LoadedAdState -> {
                    val marketAd = marketFormState.marketAd
                    // The message is shown before validation, so the error branch below has to
                    // clear it again.
                    onLoadingStateChanged(TextContent(context.getString(R.string.loading_title_edit_ad)))

                    // The form fields are copied into locals so edits made while the coroutine is
                    // suspended do not change what gets saved. A whitespace-only value fails
                    // validate() as empty, and becomes null here.
                    val title = title?.trim().takeUnless {it.isNullOrEmpty()}
                    val description = description?.trim().takeUnless {it.isNullOrEmpty()}
                    val country = country
                    val city = city?.trim().takeUnless { it.isNullOrEmpty() }
                    val amount = amount
                    val currency = currency
                    val email = email?.trim().takeUnless {it.isNullOrEmpty()}
                    val phone = phone?.trim().takeUnless {it.isNullOrEmpty()}
                    val video = video
                    // Kept from the stored ad so it can be compared with the form's video, to
                    // decide whether the old Cloudflare video must be deleted.
                    val previousVideo = marketAd.video

                    // A price is saved only when hasPrice is on and the amount is non-zero. With
                    // hasPrice true, an amount of 0 gives no price, while 12.50 in EUR gives
                    // Price(12.50, EUR).
                    val price = when {
                        (hasPrice && (amount != null && amount.signum() != 0)) -> Price(amount, currency)
                        else -> null
                    }

                    val errors = ArrayList<FieldError<PredefinedLabel>>()
                    validate(errors)
                    // validate reads the fields, not these trimmed locals. The null checks here
                    // smart-cast the locals that the hash map needs as non-null.
                    if(errors.isEmpty() && title != null && description != null && email != null ) {
                        // A newly picked file goes into the map as FailedVideo. An existing
                        // VideoMedia goes in only when it holds a PendingVideo; any other video
                        // gives null.
                        val marketVideo = when (video) {
                            is UriMedia -> FailedVideo()
                            is VideoMedia -> video.marketVideo as? PendingVideo
                        }
                        // The price is paired with its euro conversion computed from the given
                        // exchange. The user id stays the stored ad's, so editing keeps the same
                        // owner.
                        val marketAdHashMap = MarketAd.toUpdatedMarketAdHashMap(
                            title,
                            description,
                            MarketLocation(country, city),
                            price?.let { amount -> MarketPrice(amount, amount.getEuroConversion(marketEuroExchange)) },
                            MarketUser(marketAd.user.id, email, phone),
                            marketVideo

                        )
                        // Re-reads the ad just before writing. Only a DocumentSuccess continues; a
                        // not-found or failed read ends in the else branch with the "no longer
                        // exists" dialog.
                        val existingMarketAd = async { awaitDocument(firestore.documentMarket(marketAd.animal.id).get()) { MarketAd.from(it) } }.await()
                        if (existingMarketAd is DocumentSuccess<*>) {

                            // Delete the previous Cloudflare video if the user has changed it
                            if (!videoRemoved && previousVideo is CloudflareVideo &&
                                (video is UriMedia || (video is VideoMedia && video.marketVideo != previousVideo))) {
                                // Sends the request that VideoUploader builds for the old video.
                                // Only an error-free response marks the video removed; a failed
                                // request is logged and the save goes on.
                                val (_, _, deleteResult) = VideoUploader.buildVideoRequest(previousVideo).awaitStringResponseResult()
                                val (_, error) = deleteResult
                                if (error != null) {
                                    Timber.tag("Delete Video").e(error)
                                } else {
                                    videoRemoved = true
                                }
                            }

                            // The upload runs on Dispatchers.IO and may change the loading text
                            // itself through the callback passed in.
                            if (video is UriMedia) {
                                when(val result = async(Dispatchers.IO) {VideoUploader.uploadVideo(video.uri, context, marketAd.animal.id, onLoadingStateChanged)}.await()) {
                                    is Result.Success -> {
                                        Timber.tag("Upload Video").d("Success")
                                    }
                                    is Result.Failure -> {
                                        Timber.tag("Upload Video").e(result.e)

                                        // On upload failure the dialog is shown and the Firestore
                                        // write is skipped, so the document keeps its previous
                                        // content.
                                        MaterialDialog.Builder(context).apply {
                                            title(R.string.error)
                                            content("Une erreur s'est produite lors de l'upload de la vidéo")
                                            positiveText(android.R.string.ok)
                                        }.show()
                                        onLoadingStateChanged(null)
                                        return@launch
                                    }
                                }
                            }

                            // Restores the edit message, because the upload may have replaced it
                            // through onLoadingStateChanged.
                            onLoadingStateChanged(TextContent(context.getString(R.string.loading_title_edit_ad)))
                            // A Firestore update changes only the keys in the map and leaves the
                            // ad's other stored fields as they are.
                            val marketChangeResult = async { awaitVoidResult(firestore.documentMarket(marketAd.animal.id).update(marketAdHashMap)) }.await()
                            // If the write fails, onSuccess is not called and the only signal is
                            // the loading state being cleared below.
                            if(marketChangeResult is VoidSuccess) {
                                onSuccess(marketAd.animal.id, null)
                            }
                            onLoadingStateChanged(null)
                        } else {
                            onLoadingStateChanged(null)
                            MaterialDialog.Builder(context).apply {
                                title(R.string.error)
                                content(context.getString(R.string.this_ad_doesnt_exist_anymore))
                                positiveText(android.R.string.ok)
                                show()
                            }
                            return@launch
                        }

                    } else {
                        // Reports the collected field errors and clears the loading state; nothing
                        // is read from or written to Firestore.
                        onErrorFound(errors)
                        onLoadingStateChanged(null)
                    }
                }
                is EmptyAdState -> {
                    onLoadingStateChanged(TextContent(context.getString(R.string.loading_title_create_ad)))

                    // Throws NullPointerException when creating without a duration, after the
                    // loading message is shown but before validation.
                    val duration = adDuration!!
                    val animal = animal
                    val title = title?.trim().takeUnless {it.isNullOrEmpty()}
                    val description = description?.trim().takeUnless {it.isNullOrEmpty()}
                    val country = country
                    val city = city?.trim().takeUnless { it.isNullOrEmpty() }
                    val amount = amount
                    val currency = currency
                    val email = email?.trim().takeUnless {it.isNullOrEmpty()}
                    val phone = phone?.trim().takeUnless {it.isNullOrEmpty()}
                    val userId = mUserId
                    val video = video

                    val price = when {
                        (hasPrice && (amount != null && amount.signum() != 0)) -> Price(amount, currency)
                        else -> null
                    }

                    val errors = ArrayList<FieldError<PredefinedLabel>>()
                    validate(errors)
                    // animal is required only on this path, matching validateTitle, which flags a
                    // missing animal only for new ads.
                    if(errors.isEmpty() && animal != null && title != null && description != null && email != null) {
                        // Unlike the edit map, the new-ad map includes the chosen animal, the
                        // current user's id as owner and the duration.
                        val marketAdHashMap = MarketAd.toNewMarketAdHashMap(
                            animal,
                            title,
                            description,
                            MarketLocation(country, city),
                            price?.let { amount -> MarketPrice(amount, amount.getEuroConversion(marketEuroExchange)) },
                            MarketUser(userId, email, phone),
                            when (video) {
                                is UriMedia -> FailedVideo()
                                is VideoMedia -> video.marketVideo as? PendingVideo
                            },
                            duration
                        )

                        val existingMarketAd = async { awaitDocument(firestore.documentMarket(animal.id).get()) { MarketAd.from(it) } }.await()
                        // The ad's document id is the animal's id, so each animal has at most one
                        // ad. Any result other than DocumentNotFound, including a failed read,
                        // blocks creation.
                        if (existingMarketAd !is DocumentNotFound) {
                            onLoadingStateChanged(null)
                            MaterialDialog.Builder(context).apply {
                                title(R.string.error)
                                content(context.getString(R.string.an_ad_exist_already_for_this_animal))
                                positiveText(android.R.string.ok)
                                show()
                            }
                            return@launch
                        }

                        // Upload handling matches the edit path: a failure shows a dialog and
                        // skips the write.
                        if(video is UriMedia) {
                            when(val result = async(context = Dispatchers.IO) {
                                VideoUploader.uploadVideo(
                                    video.uri,
                                    context,
                                    animal.id,
                                    onLoadingStateChanged
                                )
                            }.await()) {
                                is Result.Success -> Timber.tag("Upload Video").d("Success")
                                is Result.Failure -> {
                                    Timber.tag("Upload Video").e(result.e)

                                    MaterialDialog.Builder(context).apply {
                                        title(R.string.error)
                                        content("Une erreur s'est produite lors de l'upload de la vidéo")
                                        positiveText(android.R.string.ok)
                                    }.show()
                                    onLoadingStateChanged(null)
                                    return@launch
                                }
                            }
                        }
                        // Restores the create message after the upload callback may have changed
                        // it.
                        onLoadingStateChanged(TextContent(context.getString(R.string.loading_title_create_ad)))

                        // set writes the whole map as the document under the animal's id.
                        val marketChangeResult = async { awaitVoidResult(firestore.documentMarket(animal.id).set(marketAdHashMap)) }.await()
                        if (marketChangeResult is VoidSuccess) {
                            // Unlike edits, the caller receives the duration the ad was created
                            // with.
                            onSuccess(animal.id, adDuration)
                        }

                        onLoadingStateChanged(null)
                    } else {
                        onErrorFound(errors)
                        onLoadingStateChanged(null)
                    }
                }

            }
        }

    }

    /**
     * Appends every failing check to errors rather than stopping at the first one. It reads the
     * current fields, not the trimmed copies made in updateOrNewMarketAd.
     */
    fun validate(errors: ArrayList<FieldError<PredefinedLabel>>) {
        validateTitle(errors)
        validateDescription(errors)
        validateEmail(errors)
    }

    /**
     * A missing or blank email adds EmptyEmailError. A non-blank email that fails
     * EmailFieldError.isValid adds InvalidEmailError, which carries the rejected value.
     */
    fun validateEmail(errors: ArrayList<FieldError<PredefinedLabel>>) {
        val email = email
        if (email != null && email.isNotBlank()) {
            if (!FieldError.EmailFieldError.isValid(email)) {
                val invalidEmailError = FieldError.EmailFieldError.InvalidEmailError(label = PredefinedLabel.EmailLabel(), value = email)
                errors.add(invalidEmailError)
            }
        } else {
            errors.add(FieldError.EmailFieldError.EmptyEmailError(PredefinedLabel.EmailLabel()))
        }
    }

    /**
     * Null, empty and whitespace-only descriptions all count as missing.
     */
    fun validateDescription(errors: ArrayList<FieldError<PredefinedLabel>>) {
        val description = description
        if (description.isNullOrBlank()) {
            errors.add(FieldError.RequiredFieldError.EmptyRequiredFieldError(PredefinedLabel.DescriptionLabel()))
        }
    }

    /**
     * Checks the animal choice only for new ads, since the edit path never saves the animal; the
     * title must be non-blank in both modes.
     */
    fun validateTitle(errors: ArrayList<FieldError<PredefinedLabel>>) {
        val isNewAd = marketFormState is EmptyAdState

        if (isNewAd && animal == null) {
            errors.add(FieldError.MessageFieldError(PredefinedLabel.HorseLabel()))
        }

        val title = title
        if (title.isNullOrBlank()) {
            errors.add(FieldError.RequiredFieldError.EmptyRequiredFieldError(PredefinedLabel.MarketAdTitleLabel()))
        }
    }
}
