/*
 * Serializable animal record for the market: id, birthdate, nullable gender and species, and a
 * main photo string.
 */
package com.mirivia.ekismid.market

import com.mirivia.ekismid.model.AnimalProfileExtended.AnimalProfileFactory
import java.io.Serializable
import java.util.Date

data class MarketAnimal(
    val id: String,
    val birthdate: Date,
    val gender: AnimalProfileFactory.Gender?,
    val species: AnimalProfileFactory.Species?,
    val mainPhoto: String
) : Serializable
