/*
 * Reads optional typed values from a Firebase Realtime Database snapshot's children by key. Each
 * reader returns null when the child is absent or its value fails the safe cast, so callers never
 * get a cast exception.
 */
package com.mirivia.ekismid.util

import com.google.firebase.database.DataSnapshot
import java.util.Date

fun DataSnapshot.optString(key: String): String? {
    if (!hasChild(key)) return null
    return (child(key).value as? String)
}

fun DataSnapshot.optBoolean(key: String): Boolean? {
    if (!hasChild(key)) return null
    return (child(key).value as? Boolean)
}

fun DataSnapshot.optLong(key: String): Long? {
    if (!hasChild(key)) return null
    // Only an exact Long matches, so a stored fractional number yields null here.
    return (child(key).value as? Long)
}

fun DataSnapshot.optInt(key: String): Int? {
    if (!hasChild(key)) return null
    // Any Number is accepted and truncated, so 3.9 becomes 3.
    return (child(key).value as? Number)?.toInt()
}

fun DataSnapshot.optDouble(key: String): Double? {
    if (!hasChild(key)) return null
    return (child(key).value as? Number)?.toDouble()
}

fun DataSnapshot.optListString(key: String): List<String>? {
    if (!hasChild(key)) return null
    // Children whose value is not a String are dropped instead of failing the whole list.
    return child(key).children.mapNotNull { it.value as? String }
}

fun DataSnapshot.optDataSnapshot(key: String): DataSnapshot? {
    if (!hasChild(key)) return null
    return child(key)
}

// Stored values are Unix timestamps in seconds; non-positive values are treated as absent.
fun DataSnapshot.optDate(key: String): Date? {
    if (!hasChild(key)) return null
    return (child(key).value as? Long)?.takeIf { it > 0 }?.let { Date(it * 1000) }
}

fun <T> DataSnapshot.optHashMap(key: String): HashMap<String, T>? {
    if (!hasChild(key)) return null
    return (child(key).value as? HashMap<String, T>)
}
