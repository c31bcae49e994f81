package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * A signed analytics body: the payloads and the hash of the hash of their JSON with the
 * client's secret key appended.
 */
class InsightAnalyticsPushClientBody {
    @SerializedName("app_client_id")
    var appClientId: String? = null

    @SerializedName("event_chain_id")
    var eventChainId: String? = ""

    // The same key as EventChainInfo's, so the server reads both bodies alike.
    var stepsDetails: List<Any>? = null

    @SerializedName("signature")
    var signature: String? = null
}
