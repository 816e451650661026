/*
 * Holds a user's profile with address, contact and per-viewer notes, and turns it into display
 * rows. from reads one user's snapshot and trims and capitalizes the names, defaulting them to
 * empty strings. buildFields returns a mixed list in which plain String entries act as section
 * headers and option objects act as rows. Each missing value becomes a row with the "na" text and
 * the flag false. isPublic selects the row types used for email and mobile, and whether a notes
 * section or a FieldState.NoneState closes the list.
 */
package com.mirivia.ekismid.model

import android.text.TextUtils
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.util.optBoolean
import com.mirivia.ekismid.util.optHashMap
import com.mirivia.ekismid.util.optString
import com.mirivia.ekismid.work.entry.option.FieldState
import com.mirivia.ekismid.work.entry.option.KeyedOption
import com.mirivia.ekismid.work.entry.option.NamedOption
import com.mirivia.ekismid.work.entry.option.SimpleOption
import com.mirivia.ekismid.work.entry.option.ValueOption
import com.google.firebase.database.DataSnapshot
import java.util.Locale

data class UserProfileExtended(val id: String,
                       val firstName: String,
                       val lastName: String,
                       val email: String?,
                       val street: String?,
                       val street2: String?,
                       val zipCode: String?,
                       val city: String?,
                       val country: String?,
                       val mobile: String?,
                       val misc: Map<String, String>?,
                       val admin:Boolean
                       )
{


    val fullName: String
        get() = firstName + " " + lastName

    /**
     * Rows always come in this order: personal data header, first name, last name, contact header,
     * address, email, mobile, then either a misc header with its notes row or a NoneState.
     */
    fun buildFields(activity: BaseActivity,isPublic:Boolean):List<Any>{
        val na = activity.getString(R.string.na)
        val myFields = ArrayList<Any>()

        myFields.add(activity.getString(R.string.user_personal_data))

        // A blank name, including the empty default set by from, shows as "na" with the flag
        // false.
        firstName.takeIf { it.isNotBlank() }?.also {
            myFields.add(ValueOption(activity.getString(R.string.user_first_name),it,true))
        } ?: myFields.add(ValueOption(activity.getString(R.string.user_first_name),na,false))

        lastName.takeIf { it.isNotBlank() }?.also {
            myFields.add(ValueOption(activity.getString(R.string.user_last_name),it,true))
        } ?: myFields.add(ValueOption(activity.getString(R.string.user_last_name),na,false))

        myFields.add(activity.getString(R.string.user_contact))

        // The address is assembled line by line, so any part may be absent. For example, street
        // "Main 1", zip "1234", city "Bern" and country "CH" give "Main 1", "1234 Bern" and the
        // country's display name on separate lines.
        val address = StringBuilder()
        if (!TextUtils.isEmpty(street)) {
            address.append(street).append(System.lineSeparator())
        }
        if (!TextUtils.isEmpty(street2)) {
            address.append(street2).append(System.lineSeparator())
        }
        // Zip and city share one line only when both are present; otherwise whichever exists gets
        // its own line.
        if (!TextUtils.isEmpty(zipCode) && !TextUtils.isEmpty(city)) {
            address.append(zipCode).append(" ").append(city).append(System.lineSeparator())
        } else {
            if (!TextUtils.isEmpty(zipCode)) {
                address.append(zipCode).append(System.lineSeparator())
            }
            if (!TextUtils.isEmpty(city)) {
                address.append(city).append(System.lineSeparator())
            }
        }
        if (!TextUtils.isEmpty(country)) {
            // The country code is turned into a country name in the device's default locale, so
            // "DE" shows as "Germany" under an English locale.
            address.append(Locale("", "" + country).displayCountry)
        }
        // The address falls back to "na" only when street, street2, zip, city and country are all
        // empty.
        address.toString().takeIf { it.isNotEmpty() }?.also {
            myFields.add(ValueOption(activity.getString(R.string.user_full_address),it,true))
        } ?: myFields.add(ValueOption(activity.getString(R.string.user_full_address),na,false))


        email?.takeIf { it.isNotEmpty() }?.also {
            if(isPublic){
                myFields.add(ValueOption(activity.getString(R.string.email),it,true))
            }
            else {
                // Non-public views get a NamedOption carrying the user's full name alongside the
                // email.
                myFields.add(NamedOption(activity.getString(R.string.email), it, true, this.firstName + " " + this.lastName))
            }
        } ?: myFields.add(ValueOption(activity.getString(R.string.email),na,false))

        mobile?.takeIf { it.isNotEmpty() }?.also{
            if(isPublic) {
                myFields.add(ValueOption(activity.getString(R.string.user_mobile),it,true))
            }
            else{
                myFields.add(SimpleOption(activity.getString(R.string.user_mobile), it, true ))
            }
        } ?: myFields.add(ValueOption(activity.getString(R.string.user_mobile),na,false))

        if(!isPublic) {
            myFields.add(activity.getString(R.string.misc))

            // Notes are looked up by the viewing user's key, so each viewer sees only their own
            // notes about this profile.
            val miscNotes =
                misc?.get(activity.userKey)?.takeIf { it.isNotEmpty() }?.also { miscNotes ->
                    id.takeIf { it.isNotEmpty() }?.also { myFields.add(KeyedOption(activity.getString(R.string.notes),miscNotes,true, it)) }
                }

            // If notes exist but id is empty, neither a notes row nor an "na" row is added, so the
            // misc header stands alone.
            if (miscNotes == null) {
                id.takeIf { it.isNotEmpty() }?.also {
                    myFields.add(KeyedOption(activity.getString(R.string.notes),na,false, it))
                }
            }
        }
        else {
            // Public views end with NoneState in place of the notes section.
            myFields.add(FieldState.NoneState())
        }
        return myFields
    }

    internal companion object {

        fun from(dataSnapshot: DataSnapshot, userId: String): UserProfileExtended? {
            if (!dataSnapshot.exists()) return null
            // " anna " becomes "Anna"; an absent name becomes an empty string rather than
            // rejecting the profile.
            val firstName = dataSnapshot.optString("firstName")?.trim()?.let { it.capitalize() } ?: ""
            val lastName = dataSnapshot.optString("lastName")?.trim()?.let { it.capitalize() } ?: ""
            val email= dataSnapshot.optString("email")
            val street = dataSnapshot.optString("street")
            val street2 = dataSnapshot.optString("street2")
            val zipCode = dataSnapshot.optString("zipCode")
            val city = dataSnapshot.optString("city")
            val country = dataSnapshot.optString("country")
            val mobile = dataSnapshot.optString("mobile")
            val misc=dataSnapshot.optHashMap<String>("misc")
            // A missing admin flag counts as not admin.
            val admin=dataSnapshot.optBoolean("admin") ?: false

           return UserProfileExtended(userId, firstName, lastName,email, street, street2, zipCode, city,
                    country, mobile,misc,admin).also{
               timber.log.Timber.tag("UserProfileExtended").d(it.toString())    }

        }


    }

}
