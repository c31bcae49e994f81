package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The reply of the logout call: 1000 when the session was ended.
 */
class LogoutResponse {
    @SerializedName("code")
    var code: Int = 0
}
