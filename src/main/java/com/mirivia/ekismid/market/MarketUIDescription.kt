/*
 * Holds a description text and an optional translation of it.
 */
package com.mirivia.ekismid.market

data class MarketUIDescription(
    val description: String,
    val descriptionTranslation: String?
)
