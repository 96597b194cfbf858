/*
 * Lists the outcome kinds an ApiResponse can hold: one success and five other kinds.
 */
package io.vallavik.sdk.internal

internal enum class ApiResponseCode {

    SUCCESS,
    CANCEL,
    NETWORK_ERROR,
    SERVER_ERROR,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR;

}
