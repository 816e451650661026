package com.mirivia.ekismid

/**
 * The unit of a date header in the work schedule: CalendarFragment builds the headers with it and
 * the calendar adapter formats them by it.
 */
enum class Granularity {
    DAY, MONTH, YEAR
}
