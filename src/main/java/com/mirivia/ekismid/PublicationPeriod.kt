/*
 * Defines the publication lengths of 30, 60 and 90 days and turns a chosen one into the fields
 * written when a market is published. Each constant sets its start to the current moment and its
 * end that many days later. toPublicationMap nests that pair under publication and sets status to
 * the published code.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketStatus
import com.mirivia.ekismid.util.toCalendar
import java.util.Calendar
import java.util.Date

/**
 * key holds the string form of each period, such as days_30 for DAYS30.
 */
enum class PublicationPeriod(val key: String) {
    DAYS30("days_30") {
        override fun getDateRange(): Pair<Date, Date> {
            val startedAt = Date()
            // Calendar rolls over year ends: starting on day 350 of a 365-day year, adding 30
            // lands on day 15 of the next year.
            val endsAt = startedAt.toCalendar()
                .apply { add(Calendar.DAY_OF_YEAR, 30) }
                .time

            return Pair(startedAt, endsAt)
        }
    },
    DAYS60("days_60") {
        override fun getDateRange(): Pair<Date, Date> {
            val startedAt = Date()
            val endsAt = startedAt.toCalendar()
                .apply { add(Calendar.DAY_OF_YEAR, 60) }
                .time

            return Pair(startedAt, endsAt)
        }
    },
    DAYS90("days_90") {
        override fun getDateRange(): Pair<Date, Date> {
            val startedAt = Date()
            val endsAt = startedAt.toCalendar()
                .apply { add(Calendar.DAY_OF_YEAR, 90) }
                .time

            return Pair(startedAt, endsAt)
        }
    },

    ;

    /**
     * Protected, so callers get dates only through toPublicationMap.
     */
    protected abstract fun getDateRange(): Pair<Date, Date>

    fun toPublicationMap(): HashMap<String, Any> {

        val properties = HashMap<String, Any>()
        properties["status"] = MarketStatus.PUBLISHED.code

        // The clock is read again on each call, so two maps built moments apart carry different
        // times.
        val (startedAt, endsAt) = this.getDateRange()

        val publication = HashMap<String, Any>()
        publication["started_at"] = startedAt
        publication["ends_at"] = endsAt

        // Nesting publication as a map matches the publication.ends_at path that the favorites
        // query filters on.
        properties["publication"] = publication
        return properties
    }
}
