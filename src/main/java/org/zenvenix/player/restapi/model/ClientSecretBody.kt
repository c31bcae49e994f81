package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The client code the client was registered with.
 */
data class ClientSecretBody(
    @SerializedName("client_code")
    var clientCode: String? = null
)
