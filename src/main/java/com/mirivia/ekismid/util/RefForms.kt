package com.mirivia.ekismid.util

import com.google.firebase.database.FirebaseDatabase

// The same references under the names some callers use.
fun FirebaseDatabase.getAnimalProfileRef2(animalId: String) = getAnimalProfileRef(animalId)
fun FirebaseDatabase.getUserProfileRef2(userId: String) = getUserProfileRef(userId)
fun FirebaseDatabase.getUserTrainingsRef2(userId: String) = getUserTrainingsRef(userId)
fun FirebaseDatabase.getUserCaresRef2(userId: String) = getUserCaresRef(userId)
fun FirebaseDatabase.getUserAnimalsRef2(userId: String) = getUserAnimalsRef(userId)
