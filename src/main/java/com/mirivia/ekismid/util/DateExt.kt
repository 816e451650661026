/*
 * Compares and clamps to calendar days in the default time zone and locale, through
 * Calendar.getInstance.
 */
package com.mirivia.ekismid.util

import java.util.Calendar
import java.util.Date

fun Calendar.isSameDay(calendar: Calendar): Boolean {
    return this.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
            this.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
}

fun Date.isSameDay(date: Date): Boolean {
    return toCalendar().isSameDay(date.toCalendar())
}

fun Date.toCalendar(): Calendar {
    return Calendar.getInstance().apply {
        time = this@toCalendar
    }
}

/**
 * Mutates the receiver in place and returns it, so copy a Calendar you still need.
 */
fun Calendar.toStartDay(): Calendar {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return this
}

/**
 * Milliseconds are zeroed, so 23:59:59.500 falls after this bound.
 */
fun Calendar.toEndDay(): Calendar {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 0)
    return this
}
