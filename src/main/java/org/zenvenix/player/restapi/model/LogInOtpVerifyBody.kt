package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The one-time password sent to a user who signed in.
 */
data class LogInOtpVerifyBody(
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("otp")
    var otp: String? = null
)
