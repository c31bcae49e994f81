package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to an analytics push.
 */
class PushClientApiResponse {
    @SerializedName("status")
    var status: String? = null
}
