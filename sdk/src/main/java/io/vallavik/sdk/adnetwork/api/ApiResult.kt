/*
 * Represents a call's outcome: either Success with its data or Error with an ApiError.
 */
package io.vallavik.sdk.adnetwork.api

import io.vallavik.sdk.internal.ApiError

sealed class ApiResult<out R> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val error: ApiError) : ApiResult<Nothing>()
}
