/*
 * Gives each extension helper of this package a top-level twin that takes the receiver as its
 * first argument and forwards to the extension unchanged. Return types are inferred, so each twin
 * returns whatever its extension returns and follows it if that type changes. Inside each body the
 * receiver syntax selects the extension and not the twin, because the twin has one more parameter.
 */
package com.mirivia.ekismid.util

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.Calendar
import java.util.Date

// Extension helpers in the plain form some callers use: the receiver comes first.
fun getAnimalRef(db: FirebaseDatabase, animalId: String) = db.getAnimalRef(animalId)
fun getAnimalProfileRef(db: FirebaseDatabase, animalId: String) = db.getAnimalProfileRef(animalId)
fun getAnimalTrainingRef(db: FirebaseDatabase, animalId: String, trainingId: String) = db.getAnimalTrainingRef(animalId, trainingId)
fun getAnimalProfileAccessRef(db: FirebaseDatabase, animalId: String) = db.getAnimalProfileAccessRef(animalId)
fun getAnimalProfileAccessRequestUserRef(db: FirebaseDatabase, animalId: String, userId: String) = db.getAnimalProfileAccessRequestUserRef(animalId, userId)
fun getAnimalProfileAccessSharingUserRef(db: FirebaseDatabase, animalId: String, userId: String) = db.getAnimalProfileAccessSharingUserRef(animalId, userId)
fun getUserRef(db: FirebaseDatabase, userId: String) = db.getUserRef(userId)
fun getUserAnimalRef(db: FirebaseDatabase, userId: String, animalId: String) = db.getUserAnimalRef(userId, animalId)
fun getUserTrainingRef(db: FirebaseDatabase, userId: String, trainingId: String) = db.getUserTrainingRef(userId, trainingId)
fun getUserCareRef(db: FirebaseDatabase, userId: String, careId: String) = db.getUserCareRef(userId, careId)
fun getUserProfileRef(db: FirebaseDatabase, userId: String) = db.getUserProfileRef(userId)
fun getUserProfileNotificationTokenRef(db: FirebaseDatabase, userId: String, token: String) = db.getUserProfileNotificationTokenRef(userId, token)
/**
 * The storage twin takes a FirebaseStorage as its first argument, where the database twins above
 * take a FirebaseDatabase.
 */
fun getAnimalPhotoRef(storage: FirebaseStorage, animalId: String, fileName: String) = storage.getAnimalPhotoRef(animalId, fileName)
/**
 * Being inline with a crossinline parser, the lambda is inlined into the forwarded call and may
 * not return non-locally from the caller, so a bare return inside parser does not compile.
 */
suspend inline fun <T> awaitSingleValue(ref: DatabaseReference, crossinline parser: (DataSnapshot) -> T): T = ref.awaitSingleValue(parser)
/**
 * awaitDocument and awaitVoidResult are ordinary suspend functions, so callers must be in a
 * coroutine, and parser is passed on as a normal function value.
 */
suspend fun <T> awaitDocument(task: Task<DocumentSnapshot>, parser: (DocumentSnapshot) -> T) = task.awaitDocument(parser)
suspend fun awaitVoidResult(task: Task<Void>) = task.awaitVoidResult()
fun documentMarket(firestore: FirebaseFirestore, marketId: String) = firestore.documentMarket(marketId)
fun documentStats(firestore: FirebaseFirestore) = firestore.documentStats()
fun collectionMarkets(firestore: FirebaseFirestore) = firestore.collectionMarkets()
fun removeDiacriticalMarks(text: String) = text.removeDiacriticalMarks()
fun formatNumber(number: Double) = number.formatNumber()
/**
 * Only the receiver moves, and the remaining arguments keep their order: convertSpToPx(context,
 * 14f) is context.convertSpToPx(14f).
 */
fun convertSpToPx(context: Context, value: Float) = context.convertSpToPx(value)
fun createCareNotificationsChannel(context: Context) = context.createCareNotificationsChannel()
fun toCalendar(date: Date) = date.toCalendar()
fun toEndDay(calendar: Calendar) = calendar.toEndDay()
