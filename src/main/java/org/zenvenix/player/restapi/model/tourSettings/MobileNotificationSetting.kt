package org.zenvenix.player.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/**
 * How often an overlay tour is shown: while frequency is enabled, until it has been shown
 * frequencyNumber times.
 */
class MobileNotificationSetting {
    @SerializedName("is_frequency_enabled")
    var isFrequencyEnabled: Boolean = false

    @SerializedName("frequency_number")
    var frequencyNumber: String? = null
}
