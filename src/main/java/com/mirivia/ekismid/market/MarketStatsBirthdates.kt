package com.mirivia.ekismid.market

import com.mirivia.ekismid.helpers.DateTimePicker
import com.mirivia.ekismid.util.toCalendar
import java.util.Calendar
import java.util.Date

data class MarketStatsBirthdates(
    val birthDateMin: Date,
    val birthDateMax: Date
) {
    // Age range in years: the age for the latest birth date comes first, the age for the earliest one second
    fun getRange(): Pair<Int, Int>? {
        val now = Calendar.getInstance()
        // Ages are absolute year counts. The earliest birth date's age is raised to at least 1, so
        // someone born this year counts as 1.
        val min = Math.abs(DateTimePicker.yearsBetween(birthDateMin.toCalendar(), now)).let { if (it > 0) it else 1 }
        val max = Math.abs(DateTimePicker.yearsBetween(birthDateMax.toCalendar(), now))

        // Returns null when the earliest birth date gives the smaller age.
        return if (min >= max) {
            max to min
        }
        else {
            null
        }
    }
}
