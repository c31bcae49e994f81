package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * One step of a guide play with the time it was shown.
 */
data class InsightAnalyticsStepsDetail(
    @SerializedName("step_order")
    var stepOrder: Int,
    @SerializedName("step_id")
    var stepId: String,
    @SerializedName("step_title")
    var stepTitle: String,
    @SerializedName("event_start_time")
    var eventStartTime: Long,
    @SerializedName("event_end_time")
    var eventEndTime: Long
)
