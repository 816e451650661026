/*
 * Models an animal's profile as read from a Firebase Realtime Database snapshot, and turns it into
 * ordered lists of display items for the profile screens. The factory `from` reads each child
 * value and maps the status, species and gender codes to enums. It builds the owner, intervenant,
 * sharing and request lists from the "access" child, and returns null when the snapshot is missing
 * or no owner profile can be built. buildMainFields and buildIntervenantsFields only read the
 * immutable fields, so they can be called in any order. They emit a mixed list of section-header
 * strings and option objects, where a false flag marks an N/A placeholder. Photo references are
 * derived from the stored names through getAnimalPhotoRef, using the FirebaseStorage instance
 * supplied by the caller.
 */
package com.mirivia.ekismid.model

import android.content.Context
import android.text.TextUtils
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.PhotoGallery
import com.mirivia.ekismid.work.entry.option.PlainOption
import com.mirivia.ekismid.work.entry.option.TextItem
import com.mirivia.ekismid.work.entry.option.UserKeyOption
import com.mirivia.ekismid.work.entry.option.ValueOption
import com.mirivia.ekismid.util.formatNumber
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optDate
import com.mirivia.ekismid.util.optDouble
import com.mirivia.ekismid.util.optInt
import com.mirivia.ekismid.util.optListString
import com.mirivia.ekismid.util.optString
import com.mirivia.ekismid.util.removeDiacriticalMarks
import com.google.firebase.database.DataSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Immutable profile. A null field means the child was absent in the snapshot, except that `from`
 * defaults name and studbook to "". Being a data class, equals, hashCode and toString cover every
 * field, including the owner and the user lists.
 */
data class AnimalProfileExtended(
        val id: String,
        val status: AnimalStatus,
        val name: String,
        val birthDate: Date?,
        val species: Species?,
        val speciesOther: String?,
        val gender: Gender?,
        val studbook: String?,
        val fatherOrigins: List<String>?,
        val motherOrigins: List<String>?,
        val size: Int?,
        val weight: Double?,
        val equipmentSize: String?,
        val colors: String?,
        val feiId: String?,
        val ueln: String?,
        val microchip: String?,
        val misc: String?,
        val food: List<String>?,
        val checklist: List<String>?,
        val photoNames: List<String>?,
        val mainPhoto: String?,
        // Holder part
        val owner: UserProfile,
        val animalUsersShares: List<AnimalUser.AdminUser>,
        val animalUsersRequests: List<AnimalUser.StandardUser>,
        // Intervenant part
        val intervenants: Map<IntervenantRole, List<UserProfile>>,
        val studbookURL: String?,
        val youtubeURL: String?,
        val breed: String?
) {
    /**
     * Joins the list into one string, one entry per line, skipping empty entries. For example
     * ["a", "", "b"] gives "a", a separator, then "b". If every entry is empty the builder stays
     * empty, nothing is deleted and the result is an empty string.
     */
    private fun convertArrayStringToString(list: List<String>): String {
        val builder = StringBuilder()
        list.forEach {
            if (!TextUtils.isEmpty(it)) {
                builder.append(it).append(System.lineSeparator())
            }
        }
        // Remove last line separator !
        if (builder.isNotEmpty()) builder.deleteCharAt(builder.length - 1)

        // At this point the builder holds the kept entries with the separator that followed the
        // last one already dropped.
        return builder.toString()
    }

    /**
     * Builds the intervenant section: a header string per role followed by that role's users.
     * Roles are visited in enum declaration order and not in map order, so the order of headers on
     * screen comes from IntervenantRole. A role missing from the map or holding an empty list adds
     * nothing. The list always ends with a FieldState.LoadingState item, which is also appended
     * after the instruction text.
     */
    fun buildIntervenantsFields(activity: BaseActivity): List<Any> {
        val result: MutableList<Any> = mutableListOf()
        // Iterate intervenants to create options, for each role
        IntervenantRole.values().forEach { role: IntervenantRole ->
            intervenants[role]?.let {
                if (it.isNotEmpty()) {
                    // The header uses the plural resource for two or more users and the unit
                    // resource for exactly one. For example, two vets give the
                    // multiple_veterinaire label.
                    result.add(activity.getString(if (it.size > 1) role.stringPluralResId else role.stringUnitResId))
                    // One UserKeyOption per user, in the order the users were parsed, carrying the
                    // user id alongside the display name.
                    it.forEach { user: UserProfile -> result.add(UserKeyOption("", user.safeUserName, true, user.id)) }
                }
            }
        }
        // Add the relations instructions when there is none
        if (result.isEmpty()) {
            // The result can only be empty here when no role produced a header, because a header
            // and its users are always added together.
            result.add(TextItem(activity.getString(R.string.animal_relations_instructions)))
        }
        result.add(FieldState.LoadingState())
        return result
    }

    // Profile fields, with N/A placeholders for missing values
    fun buildMainFields(activity: BaseActivity, showPhotos: Boolean, showName: Boolean, showDetails: Boolean): MutableList<Any> {
        // Builds the sections in a fixed order: general info, origins, identification and
        // pictures, then misc when showDetails is true. Plain strings in the list are section
        // headers. Each field adds exactly one row, either its value flagged true or the localized
        // N/A flagged false. So the row count only varies with showName, the owner row, the photo
        // galleries and showDetails.
        val na = activity.getString(R.string.na) // N/A
        val optionList: MutableList<Any> = mutableListOf()
        // General information
        optionList.add(activity.getString(R.string.animal_general_info))
        // The name row is the only general-info row that can be left out entirely instead of
        // showing N/A.
        if (showName) {
            optionList.add(ValueOption(activity.getString(R.string.animal_name), name, true))
        }
        // The owner row appears only when the viewer is not the owner and the owner's id, last
        // name and first name are all non-blank. Otherwise no owner row is added, not even an N/A
        // placeholder.
        if (activity.userKey != owner.id
                && !owner.id.isBlank() && !owner.lastName.isBlank() && !owner.firstName.isBlank()) {
            val ownerFull = owner.safeUserName
            optionList.add(UserKeyOption(activity.getString(R.string.animal_people_role_owner), ownerFull, true, owner.id))
        }

        // SPECIES

        this.getSpeciesText(activity)?.let { // If not blank
            // getSpeciesText returns null when species is null, or when it is AUTRE with a null
            // speciesOther. A non-null speciesOther takes this branch even if it is empty.
            optionList.add(ValueOption(activity.getString(R.string.animal_species), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_species), na, false))
        }

        // GENDER

        this.gender?.let {
            // The label comes from the gender's string resource, not from its stored code.
            optionList.add(ValueOption(activity.getString(R.string.animal_gender), activity.getString(it.stringResId), true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_gender), na, false))
        }
        // BREED
        this.breed?.takeIf { it.isNotBlank() }?.let { bre ->
            optionList.add(ValueOption(activity.getString(R.string.animal_breed), bre, true))
        } ?: run { optionList.add(ValueOption(activity.getString(R.string.animal_breed), na, false)) }

        // AGE
        val now = Date()
        // The age text is chosen by size. Whole years are used when at least one year has passed;
        // below a year, months are used when more than one has passed; otherwise days are used.
        // The birth date is always appended in parentheses.
        birthDate?.let {
            val birthdate = Calendar.getInstance()
            birthdate.time = it
            val today = Calendar.getInstance()
            today.time = now
            val yearsBetween = DateTimePicker.yearsBetween(birthdate, today)
            var age: String = ""
            // When the birth date is not before now, age stays empty and the row shows only the
            // formatted date.
            if (it < now) {
                // For example, yearsBetween 3 gives the plural "years" text and 1 gives the
                // singular "year" text.
                if (yearsBetween > 1) {
                    age = activity.getString(R.string.years, yearsBetween.toString())
                } else if (yearsBetween == 1) {
                    age = activity.getString(R.string.year, yearsBetween.toString())
                } else if (yearsBetween == 0) {
                    val monthsBetween = DateTimePicker.monthsBetween(birthdate, today)
                    if (monthsBetween > 1) {
                        age = activity.getString(R.string.months, monthsBetween.toString())
                    } else if (monthsBetween == 1 && DateTimePicker.daysBetween(birthdate, today) <= 30 || monthsBetween == 0) {
                        val daysBetween = DateTimePicker.daysBetween(birthdate, today)
                        // Only counts above 1 use the plural resource, so 0 and 1 day both use the
                        // singular "day" string.
                        age = if (daysBetween > 1) {
                            activity.getString(R.string.days, daysBetween.toString())
                        } else {
                            activity.getString(R.string.day, daysBetween.toString())
                        }
                    } else if (monthsBetween == 1) {
                        age = activity.getString(R.string.month, monthsBetween.toString())
                    }
                }
            }
            // The date is formatted in medium style for the default locale. The leading space is
            // added even when age is empty.
            age += " (${SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(birthdate.time)})"
            optionList.add(ValueOption(activity.getString(R.string.animal_age), age, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_age), na, false))
        }

        // COLORS

        colors?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(ValueOption(activity.getString(R.string.animal_colors), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_colors), na, false))
        }

        // SIZE

        size?.let {
            // The size integer is passed as the format argument of the x_cm resource.
            optionList.add(ValueOption(activity.getString(R.string.animal_size), activity.getString(R.string.x_cm, it), true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_size), na, false))
        }

        // WEIGHT

        weight?.let {
            // The weight is formatted with formatNumber, then a space and the localized kg unit
            // are added.
            val text = formatNumber(it).plus(" ").plus(activity.getString(R.string.kg))
            optionList.add(ValueOption(activity.getString(R.string.animal_weight), text, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_weight), na, false))
        }

        // EQUIPMENT SIZE

        this.equipmentSize?.takeIf { it.isNotEmpty() }?.let {
            // Equipment size, the studbook URL, the parent origins, the YouTube URL and the detail
            // fields use PlainOption. The other fields use ValueOption.
            optionList.add(PlainOption(activity.getString(R.string.animal_equipment_size), it, true))
        } ?: run { // If blank
            optionList.add(PlainOption(activity.getString(R.string.animal_equipment_size), na, false))
        }

        // ORIGINS
        optionList.add(activity.getString(R.string.animal_origins))

        // Studbook
        studbook?.takeIf { it.isNotEmpty() }?.let {
            // studbook is "" rather than null for parsed profiles, so the isNotEmpty check is what
            // routes a missing studbook to N/A.
            optionList.add(ValueOption(activity.getString(R.string.animal_studbook), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_studbook), na, false))
        }


        // StudbookURL

        studbookURL?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(PlainOption(activity.getString(R.string.animal_studbook_url), it, true))
        } ?: run { // If blank
            optionList.add(PlainOption(activity.getString(R.string.animal_studbook_url), na, false))
        }

        // FATHER ORIGINS

        fatherOrigins?.takeIf { it.isNotEmpty() }?.let {
            // The origin list is shown one entry per line. A list holding only empty strings is
            // still non-empty, so it takes this branch with empty text instead of N/A.
            optionList.add(PlainOption(activity.getString(R.string.animal_father_origins), convertArrayStringToString(it), true))
        } ?: run { // If blank
            optionList.add(PlainOption(activity.getString(R.string.animal_father_origins), na, false))
        }

        // MOTHER ORIGINS

        motherOrigins?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(PlainOption(activity.getString(R.string.animal_mother_origins), convertArrayStringToString(it), true))
        } ?: run { // If blank
            optionList.add(PlainOption(activity.getString(R.string.animal_mother_origins), na, false))
        }

        // Identification

        optionList.add(activity.getString(R.string.animal_identification))

        // UELN

        ueln?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(ValueOption(activity.getString(R.string.animal_ueln), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_ueln), na, false))
        }

        // MICROCHIP

        microchip?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(ValueOption(activity.getString(R.string.animal_microchip), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_microchip), na, false))
        }

        // FEI ID
        feiId?.takeIf { it.isNotEmpty() }?.let {
            optionList.add(ValueOption(activity.getString(R.string.animal_feiid), it, true))
        } ?: run { // If blank
            optionList.add(ValueOption(activity.getString(R.string.animal_feiid), na, false))
        }

        // MEDIA
        optionList.add(activity.getString(R.string.pictures))

        // PHOTOS
        val mainPhotoStorageReference = this.getMainPhotoStorageReference(activity.storage)
        // Both references are computed even when showPhotos is false. The pictures header above is
        // always added.
        val photosStorageReference = this.getPhotosStorageReference(activity.storage)

        // Add photos only if we have, and if requested
        if ((mainPhotoStorageReference != null || photosStorageReference?.isNotEmpty() == true) && showPhotos) {
            mainPhotoStorageReference?.let {
                optionList.add(PhotoGallery(activity.getString(R.string.profil), arrayListOf(it)))
            }
            // Add other photos in a separate gallery if we have some
            photosStorageReference?.let {
                if (it.isNotEmpty()) {
                    optionList.add(PhotoGallery(activity.getString(R.string.pictures), it))
                }
            }
        }

        // YoutubeURL
        youtubeURL?.takeIf { it.isNotEmpty() }?.let {
            // The YouTube URL row follows the galleries under the pictures header, and it is shown
            // whether or not showPhotos is set.
            optionList.add(PlainOption(activity.getString(R.string.animal_youtube_url), it, true))
        } ?: run { // If blank
            optionList.add(PlainOption(activity.getString(R.string.animal_youtube_url), na, false))
        }

        // DETAILS

        if (showDetails) {

            // Details - Misc

            optionList.add(activity.getString(R.string.misc))

            // Food and checklist entries are joined one per line through
            // convertArrayStringToString, using the same empty-entry rule as the origins.
            food?.takeIf { it.isNotEmpty() }?.let {
                optionList.add(PlainOption(activity.getString(R.string.animal_food), convertArrayStringToString(it), true))
            } ?: run { // If blank
                optionList.add(PlainOption(activity.getString(R.string.animal_food), na, false))
            }

            checklist?.takeIf { it.isNotEmpty() }?.let {
                optionList.add(PlainOption(activity.getString(R.string.animal_checklist), convertArrayStringToString(it), true))
            } ?: run { // If blank
                optionList.add(PlainOption(activity.getString(R.string.animal_checklist), na, false))
            }

            misc?.takeIf { it.isNotEmpty() }?.let {
                // misc is shown under the generic notes label.
                optionList.add(PlainOption(activity.getString(R.string.notes), it, true))
            } ?: run { // If blank
                optionList.add(PlainOption(activity.getString(R.string.notes), na, false))
            }

        }

        // A mutable list is returned, so callers can append further items to it.
        return optionList
    }

    /**
     * A reference to a picture storage
     */
    fun getMainPhotoStorageReference(firebaseStorage: FirebaseStorage): StorageReference? {
        // The stored name is trimmed, and a null or blank name gives no reference. Otherwise the
        // reference is resolved from the animal id and the trimmed name.
        val str = mainPhoto?.trim()
        return if (str?.isNotEmpty() == true) {
            getAnimalPhotoRef(firebaseStorage, id, str)
        } else {
            null
        }
    }

    /**
     * References to photos storages
     */
    fun getPhotosStorageReference(firebaseStorage: FirebaseStorage): List<StorageReference>? {
        // Returns null only when photoNames is null. Blank names are dropped while the order is
        // kept, so the result can be an empty list.
        return photoNames?.mapNotNull {
            val trimmed = it.trim()
            if (trimmed.isNotEmpty()) {
                getAnimalPhotoRef(firebaseStorage, id, trimmed)
            } else {
                null
            }
        }
    }


    /**
     * Species label, or the custom text when the species is AUTRE
     */
    fun getSpeciesText(context: Context) = species?.let {
        // For AUTRE the free text is returned as stored, which may be null. Every other species is
        // returned as its localized label.
        if (it == Species.AUTRE) {
            speciesOther
        } else {
            context.getString(it.stringResId)
        }
    }

    /**
     * Return true if the species is a horse, or if a legacy animal has no species
     */
    fun isAHorse(): Boolean {
        // Species from HORSE, PONEY or DOUBLE_PONEY count as horses.
        var isAHorse = species?.isAHorse() == true

        // Legacy animals without a species are considered horses
        if (status == AnimalStatus.LEGACY && species == null) {
            // This applies only to LEGACY animals. A REGULAR or UNLOCKED animal without a species
            // is not a horse.
            isAHorse = true
        }
        return isAHorse
    }


    /**
     * The companion holds the enums, the access key names and the snapshot parser.
     */
    companion object AnimalProfileFactory {

        /**
         * Animal status
         */
        enum class AnimalStatus(val code: String) {
            /**
             * The code is the string stored in the snapshot's "status" child.
             */
            LEGACY("legacy"),
            REGULAR("regular"),
            UNLOCKED("unlocked");

            companion object {
                /**
                 * This matches when the declared code contains the given text, not only on
                 * equality, and the first match in declaration order wins. For example, "reg"
                 * returns REGULAR.
                 */
                fun matchOrNull(code: String): AnimalStatus? = values().firstOrNull { it.code.contains(code) }
            }

            /**
             * Only REGULAR is locked. Both LEGACY and UNLOCKED report true.
             */
            fun isUnlocked() = when (this) {
                LEGACY -> true
                REGULAR -> false
                UNLOCKED -> true
            }
        }

        /**
         * Gender
         */
        enum class Gender(val code: String, val codesWithLegacy: Array<String>, val stringResId: Int) {
            /**
             * codesWithLegacy also lists older stored codes. For example, "entier" is read as
             * MALE, "jument" as FEMALE and "hongre" as STERILIZED_MALE.
             */
            MALE("male", arrayOf("male", "entier"), R.string.animal_gender_male),
            FEMALE("female", arrayOf("female", "jument"), R.string.animal_gender_female),
            STERILIZED_MALE("sterilized_male", arrayOf("sterilized_male", "hongre"), R.string.animal_gender_sterilized_male),
            STERILIZED_FEMALE("sterilized_female", arrayOf("sterilized_female"), R.string.animal_gender_sterilized_female);

            companion object {

                /**
                 * Matches exactly against any code in codesWithLegacy. An unknown code gives null.
                 */
                fun matchOrNull(code: String): Gender? = values().firstOrNull { it.codesWithLegacy.contains(code) }

                /**
                 * @param context: Context is used to retrieve String value of enum and compare them
                 */
                fun valuesSorted(context: Context): Array<Gender> {
                    // The genders are ordered by their localized label after
                    // removeDiacriticalMarks, so the order depends on the device language.
                    return values().sortedBy { removeDiacriticalMarks(context.getString(it.stringResId)) }.toTypedArray()
                }
            }
        }

        /**
         * Species
         */
        enum class Species(val code: String, val stringResId: Int) {
            // Horses
            HORSE("cheval", R.string.animal_species_cheval),
            PONEY("poney", R.string.animal_species_poney),
            DOUBLE_PONEY("double_poney", R.string.animal_species_double_poney),

            // Others
            CHIEN("chien", R.string.animal_species_chien),
            CHAT("chat", R.string.animal_species_chat),
            CHAMEAU("chameau", R.string.animal_species_chameau),
            DROMADAIRE("dromadaire", R.string.animal_species_dromadaire),
            ANE("ane", R.string.animal_species_ane),
            VACHE("vache", R.string.animal_species_vache),
            MOUTON("mouton", R.string.animal_species_mouton),
            CHEVRE("chevre", R.string.animal_species_chevre),
            RAPACE("rapace", R.string.animal_species_rapace),
            COBAYE("cobaye", R.string.animal_species_cobaye),
            FURET("furet", R.string.animal_species_furet),
            HAMSTER("hamster", R.string.animal_species_hamster),
            LAMA("lama", R.string.animal_species_lama),
            LAPIN("lapin", R.string.animal_species_lapin),
            LEZARD("lezard", R.string.animal_species_lezard),
            OIE("oie", R.string.animal_species_oie),
            OISEAU("oiseau", R.string.animal_species_oiseau),
            PERROQUET("perroquet", R.string.animal_species_perroquet),
            PERRUCHE("perruche", R.string.animal_species_perruche),
            PIGEON("pigeon", R.string.animal_species_pigeon),
            POISSON("poisson", R.string.animal_species_poisson),
            POULE("poule", R.string.animal_species_poule),
            RAT("rat", R.string.animal_species_rat),
            SERPENT("serpent", R.string.animal_species_serpent),
            SOURIS("souris", R.string.animal_species_souris),
            TORTUE("tortue", R.string.animal_species_tortue),
            AUTRE("autre", R.string.animal_species_autre);

            companion object {
                /**
                 * @param context: Context is used to retrieve String value of enum and compare them
                 */
                fun valuesSorted(context: Context): Array<Species> {
                    // AUTRE is taken out, the rest are sorted by localized label, and AUTRE is
                    // added back so it is always last. toMutableSet keeps insertion order, so the
                    // sorted order survives the set.
                    val values: MutableSet<Species> = values().toMutableSet()
                    values.remove(AUTRE)
                    val finalSet: MutableSet<Species> = values.sortedBy { removeDiacriticalMarks(context.getString(it.stringResId)) }.toMutableSet()
                    finalSet.add(AUTRE)
                    return finalSet.toTypedArray()
                }
            }

            /**
             * This is the set of species that Animal.isAHorse builds on.
             */
            fun isAHorse() = when (this) {
                HORSE, PONEY, DOUBLE_PONEY -> true
                else -> false
            }

        }

        /**
         * Intervenant roles
         */
        enum class IntervenantRole(val code: String, val stringUnitResId: Int, val stringPluralResId: Int) {

            /**
             * Each code is also the key of that role's child under "access", and the declaration
             * order fixes the order of the role headers.
             */
            MARECHAL("marechal", R.string.animal_people_role_marechal, R.string.animal_people_role_multiple_marechal),
            OSTEOPATHE("osteopathe", R.string.animal_people_role_osteopathe, R.string.animal_people_role_multiple_osteopathe),
            VETERINAIRE("veterinaire", R.string.animal_people_role_veterinaire, R.string.animal_people_role_multiple_veterinaire),
            DENTISTE("dentiste", R.string.animal_people_role_dentiste, R.string.animal_people_role_multiple_dentiste),
            GROOM("groom", R.string.animal_people_role_groom, R.string.animal_people_role_multiple_groom),
            CAVALIER("cavalier", R.string.animal_people_role_cavalier, R.string.animal_people_role_multiple_cavalier),
            ENTRAINEUR("entraineur", R.string.animal_people_role_entraineur, R.string.animal_people_role_multiple_entraineur)
        }

        // Firebase collections
        const val ACCESS_USER_OWNER = "owner"
        /**
         * These are keys of children under the animal's "access" node, next to the intervenant
         * role codes.
         */
        const val ACCESS_USER_REQUESTS = "requests"
        const val ACCESS_USER_SHARINGS = "sharings"

        /**
         * Parses one animal node into a profile, using the given animalId as its id. Returns null
         * when the node does not exist or when no owner profile can be built.
         */
        fun from(dataSnapshot: DataSnapshot, animalId: String): AnimalProfileExtended? {
            var result: AnimalProfileExtended? = null
            // A missing node leaves result null.
            if (dataSnapshot.exists()) {

                val name = dataSnapshot.optString("name") ?: ""
                // A missing status means LEGACY, while a present but unmatched status falls back
                // to REGULAR.
                val status = dataSnapshot.optString("status")?.let { AnimalStatus.matchOrNull(it) ?: AnimalStatus.REGULAR }
                        ?: AnimalStatus.LEGACY // LEGACY when no status is set

                val birthDate = dataSnapshot.optDate("birthDate")
                // Species needs an exact code match, unlike gender, which also accepts legacy
                // codes. An unknown species code gives null.
                val species: Species? = dataSnapshot.optString("species")?.let { code -> Species.values().find { it.code == code } }
                val speciesOther = dataSnapshot.optString("speciesOther")
                val gender: Gender? = dataSnapshot.optString("gender")?.let { code -> Gender.matchOrNull(code) }
                // studbook and name default to "" when absent, while the other strings stay null.
                val studbook = dataSnapshot.optString("studbook") ?: ""
                val fatherOrigins = dataSnapshot.optListString("fatherOrigins")
                val motherOrigins = dataSnapshot.optListString("motherOrigins")

                val size = dataSnapshot.optInt("size")
                val weight = dataSnapshot.optDouble("weight")
                val equipmentSize = dataSnapshot.optString("equipmentSize")
                val colors = dataSnapshot.optString("colors")
                val feiId = dataSnapshot.optString("feiId")
                val ueln = dataSnapshot.optString("ueln")
                val microchip = dataSnapshot.optString("microchip")
                val misc = dataSnapshot.optString("misc")
                val food = dataSnapshot.optListString("food")
                val checklist = dataSnapshot.optListString("checklist")

                val photoNames = dataSnapshot.optListString("photoNames")
                val mainPhoto = dataSnapshot.optString("mainPhoto")

                val studbookURL = dataSnapshot.optString("studbookURL")
                val youtubeURL = dataSnapshot.optString("youtubeURL")

                val breed = dataSnapshot.optString("breed")

                // Everything that follows depends on the "access" child. Without it, or without a
                // parsable owner, the whole profile is dropped.
                val access: DataSnapshot? = dataSnapshot.optDataSnapshot("access")

                // Only the first child under the owner key is used as the owner.
                access?.optDataSnapshot(ACCESS_USER_OWNER)?.children?.firstOrNull()?.let { userSnap ->
                    UserProfile.from(userSnap)?.let { owner ->

                        // intervenants
                        val intervenants = HashMap<IntervenantRole, List<UserProfile>>()

                        // Every role gets an entry, possibly an empty list, so a parsed profile
                        // never holds a null list for a role.
                        IntervenantRole.values().forEach { role ->
                            val users = mutableListOf<UserProfile>()
                            // Users that UserProfile.from cannot parse are skipped.
                            access.optDataSnapshot(role.code)?.children?.forEach { userMap ->
                                UserProfile.from(userMap)?.let { users.add(it) }
                            }
                            intervenants[role] = users
                        }

                        // Other Users

                        val sharings: MutableList<AnimalUser.AdminUser> = mutableListOf()
                        val requests: MutableList<AnimalUser.StandardUser> = mutableListOf()

                        // Sharings
                        val sharedSnapshot = access.optDataSnapshot(ACCESS_USER_SHARINGS)
                        // This variable is shared by the sharing loop and the request loop and is
                        // reassigned for each user.
                        var permissionSnapshot: DataSnapshot?
                        sharedSnapshot?.children?.forEach { userMap ->
                            UserProfile.from(userMap)?.let { user ->
                                permissionSnapshot = userMap.optDataSnapshot("permissions")
                                // A user without a "permissions" child, or whose permissions
                                // cannot be parsed, is left out of the list.
                                permissionSnapshot?.let { it ->
                                    Permissions.from(it)?.let { permissions ->
                                        sharings.add(AnimalUser.AdminUser(user, permissions))
                                    }
                                }
                            }
                        }

                        // Requests
                        val requestsSnapshot = access.optDataSnapshot(ACCESS_USER_REQUESTS)
                        // Requests go through the same parsing as sharings but become StandardUser
                        // entries, while sharings become AdminUser entries.
                        requestsSnapshot?.children?.forEach { userMap ->
                            UserProfile.from(userMap)?.let { user ->
                                permissionSnapshot = userMap.optDataSnapshot("permissions")
                                permissionSnapshot?.let { it ->
                                    Permissions.from(it)?.let { permissions ->
                                        requests.add(AnimalUser.StandardUser(user, permissions))
                                    }
                                }
                            }
                        }

                        // Eventually return animal

                        result = AnimalProfileExtended(animalId, status, name, birthDate, species, speciesOther, gender, studbook,
                                fatherOrigins, motherOrigins, size, weight, equipmentSize, colors, feiId, ueln, microchip,
                                misc, food, checklist, photoNames, mainPhoto, owner, sharings,
                                requests, intervenants, studbookURL, youtubeURL, breed)
                        // The whole profile is logged at debug level through Timber, using the
                        // data-class toString with every field.
                        result?.let { timber.log.Timber.tag("AnimalProfileExtended").d(it.toString()) }
                    }

                }

            }
            // Null unless the node existed and an owner was parsed.
            return result
        }
    }
}
