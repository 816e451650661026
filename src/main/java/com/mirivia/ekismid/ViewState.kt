/*
 * Three view states; getOrNull returns the value only from Success, otherwise null.
 */
package com.mirivia.ekismid

sealed class ViewState<T> {
    class Loading<T> : ViewState<T>()
    class Success<T> (val value: T) : ViewState<T>()
    fun getOrNull(): T? = (this as? Success<T>)?.value
    class Failure<T> (e: Exception) : ViewState<T>()
}
