package com.mirivia.ekismid.model

import java.io.Serializable

/** Un utilisateur ayant accès au cheval/animal, avec son interface d'utilisateur et d'accès au cheval **/
sealed class AnimalUser(val profile: UserProfile, val permissions: Permissions) : Serializable {
    /**
     * Same fields as StandardUser; only the subclass itself tells an admin apart.
     */
    class AdminUser(profile: UserProfile, permissions: Permissions) :
        AnimalUser(profile, permissions)

    class StandardUser(profile: UserProfile, permissions: Permissions) : AnimalUser(profile, permissions)

    /**
     * Shared by both subclasses, so the printed text does not say which role the user has.
     */
    override fun toString(): String {
        return "AnimalUser(profile=$profile, permissions=$permissions)"
    }
}
