/*
 * Holds one tutorial analytics record for Gson. Every property is nullable and null by default, so
 * a no-argument instance can be built, and a default Gson leaves unset fields out when
 * serializing.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

/**
 * url, source and type have no SerializedName, so Gson uses the property names as keys.
 * insightAnalyticsStepsDetails maps to steps_details. Data class equality and copy cover all
 * fifteen properties.
 */
data class InsightTutorialMiscellaneous
    (
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @SerializedName("guide_complete")
    var guideComplete: Int? = null,
    @SerializedName("guide_id")
    var guideId: String? = null,
    @SerializedName("guide_open")
    var guideOpen: Int? = null,
    @SerializedName("is_new_user")
    var isNewUser: Boolean? = null,
    @SerializedName("play_instance_id")
    var playInstanceId: String? = null,
    @SerializedName("steps_details")
    var insightAnalyticsStepsDetails: List<Any>? = null,
    @SerializedName("trigger_source")
    var triggerSource: String? = null,
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    var url: String? = null,
    var source: String? = null,
    var type: String? = null,
    @SerializedName("tutorial_rendered")
    var tutorialRendered: String? = null
)
