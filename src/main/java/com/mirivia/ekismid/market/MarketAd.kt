/*
 * MarketAd holds one marketplace listing as an immutable value and maps it to and from Firestore
 * documents. `from` reads a document snapshot into nested listing parts, throwing if a required
 * field is missing or has the wrong type. `toNewMarketAdHashMap` and `toUpdatedMarketAdHashMap`
 * build field maps for the caller to write, using the same keys that `from` reads. The remaining
 * methods pick a translation for the device language or change the stored followers array directly
 * in Firestore.
 */
package com.mirivia.ekismid.market

import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Gender
import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory.Species
import com.mirivia.ekismid.PublicationPeriod
import com.mirivia.ekismid.util.documentMarket
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import timber.log.Timber
import java.io.Serializable
import java.util.Date
import java.util.HashMap
import java.util.Locale

data class MarketAd(
    val animal: MarketAnimal,
    val title: String,
    val titleTranslations: Map<String, String>?,
    val description: String,
    val descriptionTranslations: Map<String, String>?,
    val followers: List<String>?,
    val location: MarketLocation,
    val mainPhotoThumbnails: Map<String, String>?,
    val price: MarketPrice?,
    val state: MarketState,
    val updatedAt: Date,
    val user: MarketUser,
    val video: MarketVideo,
) : Serializable {
    companion object {
        /**
         * Hard casts and `!!` make animal, animal.birthdate, main_photo, status, the user id and
         * email, title, description, location.country and updated_at required, so a missing one
         * throws. Gender, species, price, the translations, followers, thumbnails, city, phone and
         * video may be absent.
         */
        fun from(documentSnapshot: DocumentSnapshot): MarketAd {
            val animal = documentSnapshot.get("animal") as HashMap<String, Any?>
            // An absent or non-string gender becomes null, and any string is passed to
            // `Gender.matchOrNull`.
            val gender = animal["gender"].let { gender ->
                if (gender != null && gender is String) {
                    Gender.matchOrNull(gender)
                } else {
                    null
                }
            }
            val species = animal["species"].let { species ->
                if (species != null && species is String) {
                    // A species string that matches no `Species.code` gives null rather than an
                    // error.
                    Species.values().firstOrNull { it.code == species }
                } else {
                    null
                }
            }
            val marketAnimal = MarketAnimal(
                id = documentSnapshot.id,
                birthdate = (animal["birthdate"] as Timestamp).toDate(),
                gender = gender,
                species = species,
                mainPhoto = documentSnapshot.getString("main_photo")!!
            )

            val price = documentSnapshot.get("price") as? HashMap<String, Any?>

            // `first` throws NoSuchElementException when the stored status matches no
            // `MarketStatus` code.
            val status = MarketStatus.values().first { it.code == documentSnapshot.getString("status")!! }
            val state = when (status) {
                MarketStatus.DRAFT -> MarketState.DraftState()
                MarketStatus.PUBLISHED -> {
                    // Only published documents need a publication map, with both started_at and
                    // ends_at as Timestamps.
                    val publication = documentSnapshot.get("publication") as HashMap<String, Any?>
                    val startDate = (publication["started_at"] as Timestamp).toDate()
                    val endDate = (publication["ends_at"] as Timestamp).toDate()
                    MarketState.PublishedState(startDate, endDate)
                }
            }

            val userMap = documentSnapshot.get("user") as HashMap<String, Any?>
            val marketUser = MarketUser(
                id = userMap["id"] as String,
                email = userMap["email"] as String,
                phone = userMap["phone"] as? String
            )

            return MarketAd(
                animal = marketAnimal,
                title = documentSnapshot.getString("title")!!,
                titleTranslations = documentSnapshot.get("title_translations") as? HashMap<String, String>,
                description = documentSnapshot.getString("description")!!,
                descriptionTranslations = documentSnapshot.get("description_translations") as? HashMap<String, String>,
                followers = documentSnapshot.get("followers") as? List<String>,
                location = (documentSnapshot.get("location") as HashMap<String, Any?>).let {
                    MarketLocation(
                        country = it["country"] as String,
                        city = (it["city"] as? String)?.trim()?.takeIf { c -> c.isNotEmpty() }
                    )
                },
                mainPhotoThumbnails = documentSnapshot.get("main_photo_thumbnails") as? HashMap<String, String>,
                price = price?.let { MarketPrice.from(it) },
                state = state,
                updatedAt = documentSnapshot.getDate("updated_at")!!,
                user = marketUser,
                video = when (val video = documentSnapshot.get("video") as? HashMap<String, Any?>) {
                    // When there is no video map, or the stored value is null, the result is
                    // PendingVideo.
                    null -> MarketVideo.PendingVideo()
                    else -> {
                        val isProcessing = video["is_processing"] as? Boolean ?: false
                        val cloudflareId = video["cloudflare_id"] as? String
                        // A CloudflareVideo needs is_processing to be false or absent and a string
                        // cloudflare_id; a video still marked as processing is read as
                        // FailedVideo.
                        if (!isProcessing && cloudflareId != null) {
                            MarketVideo.CloudflareVideo(cloudflareId)
                        } else {
                            MarketVideo.FailedVideo()
                        }
                    }
                }
            ).also {
                // Logs the whole parsed ad at debug level under the tag "marketAd".
                Timber.tag("marketAd").d(it.toString())
            }
        }

        /**
         * Builds the full document for a new listing. A null gender, species or city leaves its
         * key out instead of storing null, and price amounts are stored as doubles.
         */
        fun toNewMarketAdHashMap(
            animal: MarketAnimal,
            title: String,
            description: String,
            location: MarketLocation,
            price: MarketPrice?,
            user: MarketUser,
            video: MarketVideo?,
            publicationType: AdDuration
        ): Map<String, Any?> {
            return HashMap<String, Any?>().apply {
                put("animal", HashMap<String, Any?>().apply {
                    put("birthdate", animal.birthdate)
                    animal.gender?.let { put("gender", it.code) }
                    animal.species?.let { put("species", it.code) }
                })
                put("title", title)
                put("description", description)
                put("location", HashMap<String, Any?>().apply {
                    put("country", location.country)
                    location.city?.let { put("city", it) }
                })
                put("main_photo", animal.mainPhoto)
                price?.let {
                    put("price", HashMap<String, Any?>().apply {
                        put("amount", it.price.amount.toDouble())
                        put("currency", it.price.currency.code)
                        put("euro_estimated", it.euroEstimated.toDouble())
                    })
                }
                when (publicationType) {
                    // Only DAYS90 publishes at once, by merging the publication fields from
                    // `PublicationPeriod.DAYS90`. Every other duration stores the draft status
                    // code.
                    AdDuration.DAYS90 -> putAll(PublicationPeriod.DAYS90.toPublicationMap())
                    else -> put("status", MarketStatus.DRAFT.code)
                }
                // updated_at takes the device clock, not a server timestamp.
                put("updated_at", Date())
                put("user", HashMap<String, Any?>().apply {
                    put("email", user.email)
                    put("id", user.id)
                    // The phone is written even when it is null, unlike the update map.
                    put("phone", user.phone)
                })
                // PendingVideo stores an explicit null, which `from` reads back as PendingVideo.
                // FailedVideo stores is_processing true, which `from` reads back as FailedVideo.
                // For a CloudflareVideo or a null video, no video key is written.
                if (video is MarketVideo.PendingVideo) {
                    put("video", null)
                } else if (video is MarketVideo.FailedVideo) {
                    put("video", HashMap<String, Any?>().apply {
                        put("is_processing", true)
                    })
                }
            }
        }

        /**
         * Builds a partial map for updating an existing listing. Animal, main_photo and status are
         * left out, so those stored values are not touched.
         */
        fun toUpdatedMarketAdHashMap(
            title: String,
            description: String,
            location: MarketLocation,
            price: MarketPrice?,
            user: MarketUser,
            video: MarketVideo?
        ): Map<String, Any?> {
            return HashMap<String, Any?>().apply {
                put("title", title)
                put("description", description)
                put("location", HashMap<String, Any?>().apply {
                    put("country", location.country)
                    location.city?.let { put("city", it) }
                })
                put(
                    "price",
                    price?.let {
                        HashMap<String, Any?>().apply {
                            put("amount", it.price.amount.toDouble())
                            put("currency", it.price.currency.code)
                            put("euro_estimated", it.euroEstimated.toDouble())
                        }
                    } ?: FieldValue.delete()
                )
                put("updated_at", Date())
                put("user", HashMap<String, Any?>().apply {
                    put("email", user.email)
                    put("id", user.id)
                    // Writing the user map replaces the stored user map as a whole, so a null
                    // phone removes any phone stored before.
                    user.phone?.let { put("phone", it) }
                })
                if (video is MarketVideo.PendingVideo) {
                    put("video", null)
                } else if (video is MarketVideo.FailedVideo) {
                    put("video", HashMap<String, Any?>().apply {
                        put("is_processing", true)
                    })
                }
            }
        }
    }

    /**
     * Looks up titleTranslations by the default locale's language code, such as "fr". It returns
     * null when there are no translations, no entry for that language, or the entry equals the
     * original title.
     */
    fun getLocaleTitle(): String? {
        val titleTranslation = titleTranslations?.let {
            val defaultLocale = Locale.getDefault()
            it[defaultLocale.language]
        }?.takeIf { it != title }
        return titleTranslation
    }

    /**
     * Works like `getLocaleTitle`, using descriptionTranslations and description.
     */
    fun getLocaleDescription(): String? {
        val descriptionTranslation = descriptionTranslations?.let {
            val defaultLocale = Locale.getDefault()
            it[defaultLocale.language]
        }?.takeIf { it != description }
        return descriptionTranslation
    }

    fun addToMyFavorites(userId: String) {
        val db = FirebaseFirestore.getInstance()
        // `arrayUnion` adds userId only if it is not already present. This ad's own followers list
        // is not changed, so it stays stale until the document is read again.
        db.documentMarket(animal.id).update("followers", FieldValue.arrayUnion(userId))
    }

    fun removeFromMyFavorites(userId: String) {
        val db = FirebaseFirestore.getInstance()
        // `arrayRemove` removes every copy of userId from the stored array, and does nothing if it
        // is absent.
        db.documentMarket(animal.id).update("followers", FieldValue.arrayRemove(userId))
    }
}
