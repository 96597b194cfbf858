/*
 * Carries the same string values as the first three BatchType entries, without bidWinner.
 */
package io.vallavik.sdk.adnetwork.models.batch

enum class Event(val value: String) {
    BID_REQUEST("bidRequest"),
    BID_RESPONSE("bidResponse"),
    BID_ERROR("bidError"),
}
