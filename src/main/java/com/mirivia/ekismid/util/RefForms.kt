package com.mirivia.ekismid.util

import com.google.firebase.database.FirebaseDatabase

// The same references under the names some callers use.
fun FirebaseDatabase.getAnimalProfileRef2(animalId: String) = getAnimalProfileRef(animalId)
