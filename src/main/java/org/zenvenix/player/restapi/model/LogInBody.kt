package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Email and password of a sign-in; empty for a sign-in with keys, whose JWT goes in a header.
 */
data class LogInBody(
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("password")
    var password: String? = null
)
