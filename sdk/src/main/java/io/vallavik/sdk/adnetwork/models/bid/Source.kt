package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Source of the bids.
 */
class Source {
    /**
     * Final bid decision.
     */
    @SerializedName("fd")
    var finalDecision: Int? = null

    /**
     * Transaction Id.
     */
    @SerializedName("tid")
    val transactionId: String = UUID.randomUUID().toString()

    /**
     * The entity responsible for the payment chain node that transfers payment to the entity(s)
     * responsible for final payment chain object. This provides the ability to identify all entities
     * involved in a transaction for payment settlement purposes.
     */
    @SerializedName("pchain")
    var paymentChainId: String? = null
}
