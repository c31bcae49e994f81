package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The user of a single sign-on; the organization key goes in a header.
 */
data class SSOLoginBody(
    @SerializedName("email")
    var email: String? = null
)
