package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The id the server gives a registered client.
 */
class RegisterClientApiResponse {
    @SerializedName("app_client_id")
    var appClientId: String? = null
}
