/*
 * Carries an outcome as either a Success holding a value or a Failure holding an Exception.
 */
package com.mirivia.ekismid.model

sealed class Result<out T> {
    class Success<T>(val value: T) : Result<T>() {}
    class Failure<T>(val e: Exception) : Result<T>() {}
}
