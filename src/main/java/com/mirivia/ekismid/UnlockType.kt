package com.mirivia.ekismid

/**
 * Each unlock type carries a fixed key, read through unlockKey.
 */
enum class UnlockType(val unlockKey: String) {

    CLASSIC("unlock_animal");
}
