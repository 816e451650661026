/*
 * Turns a database snapshot into a care record and turns that record into rows for an information
 * screen. fromHashMap walks the children of a node and hands each one to from, which keeps only
 * records that exist and carry a start timestamp. buildFields then builds an ordered list that
 * mixes section-title strings with option objects. The type and notification rows use the
 * companion enums. CareType maps stored codes to labels, and ReminderDelay maps stored codes to
 * labels and to a function that moves a date earlier.
 */
package com.mirivia.ekismid.model

import android.content.Context
import androidx.annotation.StringRes
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.util.getCarePhotoRef
import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optDate
import com.mirivia.ekismid.util.optDouble
import com.mirivia.ekismid.util.optListString
import com.mirivia.ekismid.util.optLong
import com.mirivia.ekismid.util.optString
import com.mirivia.ekismid.util.removeDiacriticalMarks
import com.mirivia.ekismid.utilities.Helpers
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.PhotoGallery
import com.mirivia.ekismid.work.entry.option.PlainOption
import com.mirivia.ekismid.work.entry.option.UserKeyOption
import com.mirivia.ekismid.work.entry.option.ValueOption
import com.google.firebase.database.DataSnapshot
import timber.log.Timber
import java.util.Calendar
import java.util.Date

/**
 * Soins
 */
class Care(
    id: String,
    date: Date,
    misc: String?,
    type: String?,
    price: Double?,
    typeOther: String?,
    workerProfile: UserProfile?,
    animalProfile: AnimalProfile?,

    /** Informations supplémentaires **/
    val typeInfo: String?,

    val recallDate: Date?,

    /** Alerte notification **/
    val localNotificationDelay: Companion.ReminderDelay?,

    /** Noms des photos (et non pas leurs URI) donc chaque URI est un composite de la clé et du nom **/
    val photoNames: List<String>?
) : Work(
    id, date, misc, type, price, typeOther, workerProfile, animalProfile
) {

    /** Champs pour le layout d'informations **/
    override fun buildFields(activity: BaseActivity, animalId: String): List<Any> {
        // Every missing or blank value gets this placeholder and a false third argument, while
        // present values pass true.
        val none = activity.getString(R.string.na)

        /* On commence par les métadonnées */
        val result = ArrayList<Any>()
        // The first row is always the care date, with the full date and the time put into the
        // x_to_x string.
        result.add(
            ValueOption(
                activity.getString(R.string.work_date),
                activity.getString(
                    R.string.x_to_x,
                    Helpers.fullDateFormat.format(date),
                    Helpers.timeFormat.format(date)
                ),
                true
            )
        )

        // Ajout éventuel des photos
        photoNames
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { id != null }
            ?.let {
                // Section titles go into the list as plain strings, and rows go in as option
                // objects. Blank names are dropped before each name becomes a storage reference
                // under this care id. If every name is blank, the title is still added with an
                // empty gallery.
                result.add(activity.getString(R.string.pictures))
                result.add(
                    PhotoGallery(
                        "", it
                            .filter { it.isNotBlank() }
                            .map { activity.storage.getCarePhotoRef(id!!, it) })
                )
            }

        // Informations
        result.add(activity.getString(R.string.work_details))
        // A null label gives the placeholder row. That happens when the type is missing, when the
        // code is unknown, or when it is AUTRE with a blank typeOther.
        getRealTypeName(activity)?.let {
            result.add(
                ValueOption(
                    activity.getString(R.string.care_type),
                    it,
                    true
                )
            )
        }
            ?: result.add(ValueOption(activity.getString(R.string.care_type), none, false))

        // A blank typeInfo is handled the same way as a null one.
        if (typeInfo != null && typeInfo.isNotBlank()) {
            result.add(
                PlainOption(
                    activity.getString(R.string.additional_infos),
                    typeInfo,
                    true
                )
            )
        } else {
            result.add(PlainOption(activity.getString(R.string.additional_infos), none, false))
        }

        // Professionnel (facultatif)
        workerProfile
            ?.run {
                // The worker row carries the worker's id as its key. The placeholder row uses an
                // empty key.
                result.add(
                    UserKeyOption(
                        activity.getString(R.string.work_worker),
                        "$firstName $lastName",
                        true,
                        this.id
                    )
                )
            }
            ?: result.add(
                UserKeyOption(
                    activity.getString(R.string.work_worker),
                    none,
                    false,
                    ""
                )
            )

        // Prix (facultatif)
        price?.let {
            // A price of 0.0 still counts as present. Only a null price gives the placeholder.
            result.add(
                ValueOption(
                    activity.getString(R.string.work_price),
                    stringifyCurrencyEuro(it),
                    true
                )
            )
        }
            ?: result.add(ValueOption(activity.getString(R.string.work_price), none, false))

        // Notes (facultatif)
        if (misc != null && misc.isNotBlank()) {
            // As with typeInfo, a misc that is only whitespace counts as absent.
            result.add(PlainOption(activity.getString(R.string.misc), misc, true))
        } else {
            result.add(PlainOption(activity.getString(R.string.misc), none, false))
        }

        // Notifications
        result.add(activity.getString(R.string.notifications))
        // With a delay, the row shows that delay's own label, for example the 1-hour-before text
        // for HOURS1. Without one, it shows the never string.
        if (localNotificationDelay != null) {
            result.add(
                ValueOption(
                    activity.getString(R.string.care_notification_alert),
                    activity.getString(localNotificationDelay.stringResId),
                    true
                )
            )
        } else {
            result.add(
                ValueOption(
                    activity.getString(R.string.care_notification_alert),
                    activity.getString(R.string.never),
                    false
                )
            )
        }

        // The recall date is shown with the date format only, with no time, unlike the care date
        // row.
        recallDate?.let {
            result.add(
                ValueOption(
                    activity.getString(R.string.care_recall_date),
                    Helpers.fullDateFormat.format(it),
                    true
                )
            )
        }
            ?: result.add(
                ValueOption(
                    activity.getString(R.string.care_recall_date),
                    none,
                    false
                )
            )


        // Lien si l'utilisateur a les droits d'écriture sur les soins
        if (activity.matchesFilter(
                animalId,
                UserAnimalsAccess.Companion.AccessLevel.CARES_WRITE
            )
        ) {
            // The edit link is added last, and only when the user passes the CARES_WRITE filter
            // for this animal.
            result.add(FieldState.CareLink(animalId, id!!))
        }

        // The order of the rows is fixed by the order of the add calls above.
        return result
    }

    /** Le type de travail réel de l'objet en prenant en compte 'autre' **/
    override fun getRealTypeName(context: Context): String? {
        // The code is compared exactly with each CareType code. For example, "vaccin" gives the
        // VACCIN label, and "autre" gives typeOther, or null if it is blank. The takeIf applies
        // only to typeOther, not to the built-in labels.
        return type?.let { code ->
            CareType.values().firstOrNull { it.code == code }
                ?.let {
                    if (it != CareType.AUTRE) context.getString(it.stringResId) else typeOther
                        ?.takeIf { it.isNotBlank() }
                }
        }
    }

    /**
     * localNotificationDelay is not part of this text.
     */
    override fun toString(): String {
        return "Care(id='$id', date=$date, misc=$misc, type=$type, price=$price, typeOther=$typeOther, workerProfile=$workerProfile, animalProfile=$animalProfile, typeInfo=$typeInfo, recallDate=$recallDate, photoNames=$photoNames)"
    }


    /**
     * Holds the two enums and the parsers that build Care objects from snapshots.
     */
    companion object {
        /** Type de soins possible **/
        enum class CareType(
            val code: String,
            @param:StringRes val stringResId: Int
        ) {
            /**
             * These codes are the strings stored in the type field. Matching is exact and
             * case-sensitive.
             */
            VACCIN("vaccin", R.string.care_type_vaccin),
            VERMIFUGE("vermifuge", R.string.care_type_vermifuge),
            MARECHAL("marechal", R.string.care_type_marechal),
            AUTRE("autre", R.string.care_type_autre);

            companion object {
                /**
                 * Renvoie les valeurs filtrées par le type de cheval puis triées
                 * @param context Le contexte
                 * @param isHorse Le cheval considéré est-il un cheval
                 */
                fun valuesFilteredByIfIsAHorse(context: Context, isHorse: Boolean): Array<CareType> {
                    // When isHorse is true, every type except AUTRE is kept. Otherwise MARECHAL is
                    // removed as well. The remaining types are sorted by their label with
                    // diacritics removed, so accented labels sort next to unaccented ones.
                    // toMutableSet keeps that sorted order, so AUTRE, added afterwards, always
                    // comes last. For a non-horse, the result is VACCIN and VERMIFUGE in label
                    // order, then AUTRE.
                    val array =
                        (if (isHorse) values().toMutableSet().apply { remove(AUTRE) } else values().toMutableSet().apply {
                            remove(
                                MARECHAL
                            )
                            remove(AUTRE)
                        })
                            .sortedBy {
                                removeDiacriticalMarks(context.getString(it.stringResId))
                            }
                            .toMutableSet().apply {
                                add(AUTRE)
                            }
                            .toTypedArray()
                    return array
                }
            }
        }

        /** Identifiant pour firebase à partir du délai, et id de la chaîne de caractères **/
        enum class ReminderDelay(
            val code: String,
            @param:StringRes val stringResId: Int
        ) {
            /**
             * Each constant copies the date into a Calendar in the default time zone and subtracts
             * its own offset. For example, 10:00 with MINUTES15 gives 09:45.
             */
            MINUTES15("minutes_15", R.string.care_delay_15_minutes_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.MINUTE, -15)
                    return calendar.time
                }
            },
            MINUTES30("minutes_30", R.string.care_delay_30_minutes_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.MINUTE, -30)
                    return calendar.time
                }
            },
            /**
             * Adding to Calendar.HOUR moves the time by whole hours, so 10:00 becomes 09:00 here.
             */
            HOURS1("hours_1", R.string.care_delay_1_hour_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.HOUR, -1)
                    return calendar.time
                }
            },
            HOURS4("hours_4", R.string.care_delay_4_hours_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.HOUR, -4)
                    return calendar.time
                }
            },
            /**
             * DAYS1 and WEEKS1 subtract calendar days, 1 and 7, and keep the time of day. For
             * example, 10:00 on a Monday with WEEKS1 gives 10:00 on the previous Monday.
             */
            DAYS1("days_1", R.string.care_delay_1_day_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.DATE, -1)
                    return calendar.time
                }
            },
            WEEKS1("weeks_1", R.string.care_delay_1_week_before) {
                override fun delay(date: Date): Date {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.DATE, -7)
                    return calendar.time
                }
            };

            /**
             * Returns a new Date and leaves the one passed in unchanged.
             */
            abstract fun delay(date: Date): Date
        }

        /** Construction du travail à partir de la base de données **/
        fun from(dataSnapshot: DataSnapshot): Care? {
            // A snapshot that does not exist gives null, not a Care with empty fields.
            if (!dataSnapshot.exists()) {
                return null
            }
            // The id is the snapshot key, which must be present for a snapshot that exists.
            val id = dataSnapshot.key!!
            val type = dataSnapshot.optString("type")
            val typeOther = dataSnapshot.optString("typeOther")
            val misc = dataSnapshot.optString("misc")
            // The price is read first as a double, then as a long that is converted, so a stored
            // 50 becomes 50.0. If neither works, the price stays null.
            val price = dataSnapshot.optDouble("price") ?: dataSnapshot
                .optLong("price")
                ?.toDouble()
            val date = dataSnapshot.optDate("startTimestamp")

            // A start timestamp is the only required field besides existence. Without it, the
            // whole record is skipped.
            if (date == null) {
                return null
            }

            // worker and animal are nodes that hold child entries. Only the first child is parsed,
            // and any others are ignored.
            val worker = dataSnapshot.optDataSnapshot("worker")?.children?.firstOrNull()
                ?.let { UserProfile.from(it) }
            // AnimalProfile.from returns null when that child has no profile node, which leaves
            // animal null.
            val animal = dataSnapshot.optDataSnapshot("animal")?.children?.firstOrNull()
                ?.let { AnimalProfile.from(it) }

            /* Date de rappel */
            val recallDate = dataSnapshot.optDate("recallTimestamp")

            /* Délai de rappel */
            val localNotificationDelay = dataSnapshot.optString("localNotificationDelay")
                ?.let { delay -> ReminderDelay.values().firstOrNull { it.code == delay } }

            /* Informations supplémentaires */
            val typeInfo = dataSnapshot.optString("typeInfo")

            /* Photos */
            val photoNames = dataSnapshot.optListString("photoNames")

            // These arguments are passed in the constructor's own order. The first eight go to
            // Work, and the last four are the care-specific fields.
            return Care(
                id,
                date,
                misc,
                type,
                price,
                typeOther,
                worker,
                animal,
                typeInfo,
                recallDate,
                localNotificationDelay,
                photoNames
            )
        }

        /**
         * Parses every child of the node and keeps the ones from accepts, in the order they are
         * read. A missing node, or one where every child is rejected, gives an empty list.
         */
        fun fromHashMap(dataSnapshot: DataSnapshot): List<Care> {
            if (!dataSnapshot.exists())
                return emptyList()

            val list = ArrayList<Care>().apply {
                for (dataSnapshotCare in dataSnapshot.children) {
                    from(dataSnapshotCare)
                        ?.also { add(it) }

                }
            }
            // Logs the parsed list through the toString above under the "cares" tag.
            Timber
                .tag("cares")
                .d(list.toString())
            return list
        }
    }
}
