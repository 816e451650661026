/*
 * Enumerates ad durations: a draft, or runs of 30, 60 or 90 days.
 */
package com.mirivia.ekismid.market

enum class AdDuration {
    DRAFT,
    DAYS30,
    DAYS60,
    DAYS90,
}
