package com.mirivia.ekismid

/**
 * A screen result is Loading, Success carrying a value, or Failure built from an exception.
 */
sealed class ViewState<T> {
    class Loading<T> : ViewState<T>()
    class Success<T> (private val value: T) : ViewState<T>() {
        fun getValue() : T {
            return value
        }
    }
    class Failure<T> (e: Exception) : ViewState<T>()
}
