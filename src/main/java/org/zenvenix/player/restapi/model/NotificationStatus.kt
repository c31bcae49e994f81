package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * What the session records of an overlay tour: how often it was shown and whether it waits to be watched later.
 */
class NotificationStatus {
    @SerializedName("notification_status")
    var notificationStatus: String? = null

    @SerializedName("notification_display_count")
    var notificationDisplayCount: Int = 0

    /** Epoch milliseconds after which a watch_later tour is shown again. */
    @SerializedName("watch_later_time")
    var watchLaterTime: Long = 0
}
