/*
 * Base type for one recorded piece of work tied to a worker and an animal, holding its date, price
 * and type data. Each subclass supplies its localized type name and builds the list of display
 * fields for an activity.
 */
package com.mirivia.ekismid.model

import android.content.Context
import com.mirivia.ekismid.activities.BaseActivity
import java.text.NumberFormat
import java.util.Date

abstract class Work(
    val id: String,
    val date: Date,
    val misc: String?,
    val type: String?,
    val price: Double?,
    val typeOther: String?,
    val workerProfile: UserProfile?,
    val animalProfile: AnimalProfile?
) {

    companion object {
        /**
         * Uses NumberFormat's currency instance for the default locale, so the symbol and
         * separators follow that locale.
         */
        fun stringifyCurrencyEuro(amount: Double): String {
            val format = NumberFormat.getCurrencyInstance()
            return format.format(amount)

        }
    }

    abstract fun getRealTypeName(context: Context): String?

    override fun toString(): String {
        return "Work(id='$id', date=$date, misc=$misc, type=$type, price=$price, typeOther=$typeOther, workerProfile=$workerProfile, animalProfile=$animalProfile)"
    }

    abstract fun buildFields(activity: BaseActivity, animalId: String): List<Any>
}
