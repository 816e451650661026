/*
 * Serializable record of a user's id and contact details; phone may be null.
 */
package com.mirivia.ekismid.market

import java.io.Serializable

data class MarketUser (
    val id: String,
    val email: String,
    val phone: String?
) : Serializable
