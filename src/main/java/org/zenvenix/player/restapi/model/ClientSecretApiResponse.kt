package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The secret key that signs a registered client's analytics.
 */
class ClientSecretApiResponse {
    @SerializedName("secret_key")
    var secretKey: String? = null
}
