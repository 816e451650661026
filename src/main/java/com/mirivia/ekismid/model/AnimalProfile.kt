package com.mirivia.ekismid.model

import com.mirivia.ekismid.util.optDataSnapshot
import com.mirivia.ekismid.util.optString
import com.google.firebase.database.DataSnapshot

/** Profil d'un animal à partir de son profile **/
data class AnimalProfile(val id: String, val name: String) {
    companion object {
        /** Constructeur à partir d'un animal de la base de données **/
        fun from(dataSnapshotAnimal: DataSnapshot): AnimalProfile? {
            // Données générales
            if (!dataSnapshotAnimal.exists()) {
                // A missing animal node yields no profile at all.
                return null
            }

            // Construction des informations par défaut
            dataSnapshotAnimal.optDataSnapshot("profile")?.also {
                // Built as soon as a "profile" child exists; a missing name becomes an empty
                // string.
                return AnimalProfile(
                    dataSnapshotAnimal.key!!,
                    it.optString("name") ?: ""
                )
            }

            // Reached only when the animal exists but has no "profile" child.
            return null
        }
    }
}
