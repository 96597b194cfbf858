/*
 * Pairs each batch type with its string value; unlike Event, it also has BID_WINNER.
 */
package io.vallavik.sdk.adnetwork.models.batch

enum class BatchType(val value: String) {
    BID_REQUEST("bidRequest"),
    BID_RESPONSE("bidResponse"),
    BID_ERROR("bidError"),
    BID_WINNER("bidWinner"),
}
