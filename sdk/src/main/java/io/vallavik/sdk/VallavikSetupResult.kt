package io.vallavik.sdk

import androidx.annotation.Keep

/**
 * Vallavik Setup Result
 *
 * @param R Type of Result
 */
@Keep
sealed class VallavikSetupResult<out R> {

    /**
     * Success carries the result value; Error carries only a message string.
     */
    @Keep
    data class Success<out T>(val data: T) : VallavikSetupResult<T>()

    @Keep
    data class Error(val error: String) : VallavikSetupResult<Nothing>()
}
