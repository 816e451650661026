package com.mirivia.ekismid

/**
 * Each unlock type carries a fixed key, read through getUnlockKey.
 */
enum class UnlockType(private val unlockKey: String) {

    CLASSIC("unlock_animal");

    fun getUnlockKey() = unlockKey
}
