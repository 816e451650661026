/*
 * Declares animal lookups: whether an id exists, whether it passes an access-level filter, and
 * which access entries match a level.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.model.UserAnimalsAccess
import com.mirivia.ekismid.model.UserAnimalsAccess.Companion.AccessLevel

interface AnimalRepository {

    fun containsAnimal(animalId: String): Boolean

    fun matchesFilter(
        animalId: String,
        accessLevel: AccessLevel
    ): Boolean

    fun findAnimals(
        accessLevel: AccessLevel
    ): List<UserAnimalsAccess>
}
