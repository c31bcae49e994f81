/*
 * Groups a tooltip event's extra values for Gson. Start and end times are Long values, and the
 * tooltip details list is untyped.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

data class InsightTooltipMiscellaneous(
        @SerializedName("display_name")
        var displayName: String? = null,
        @SerializedName("event_end_time")
        var eventEndTime: Long? = null,
        @SerializedName("event_start_time")
        var eventStartTime: Long? = null,
        @SerializedName("unique_user_id")
        var uniqueUserId: String? = null,
        var url: String? = "",
        @SerializedName("tooltips_details")
        var toolTipDetails: List<Any>? = null
)
