package org.zenvenix.player.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/**
 * A tour's settings, parsed from its tour_settings text.
 */
class TourSettings {
    @SerializedName("mobile_notification_settings")
    var mobileNotificationSettings: MobileNotificationSetting? = null
}
