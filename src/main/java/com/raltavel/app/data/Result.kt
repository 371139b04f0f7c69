package com.raltavel.app.data

/** A result that is either a value or an error message. */
sealed class Result<out T> {
    data class Ok<T>(val value: T) : Result<T>()
    /**
     * Being Result<Nothing>, an Err fits any Result<T> through the out variance.
     */
    data class Err(val message: String) : Result<Nothing>()
}
