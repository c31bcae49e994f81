package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Asks for a new one-time password.
 */
data class LogInResendOtpVerifyBody(
    @SerializedName("email")
    var email: String? = null
)
