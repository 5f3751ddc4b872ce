package com.galnotra.sdk.core.async

/** The outcome of an async SDK call: a value, or an error code with a message and extra data. */
sealed class CallResult<out T, out E> {
    data class Success<out T>(val value: T) : CallResult<T, Nothing>()

    data class Error<out E>(val errCode: Int, val errMsg: String, val extra: E) : CallResult<Nothing, E>()

    fun isSuccess(): Boolean = this is Success
}
