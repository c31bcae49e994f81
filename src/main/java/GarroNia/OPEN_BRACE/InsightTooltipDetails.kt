/*
 * Describes one tooltip for Gson, using the annotated keys. Defaults differ by field: the id and
 * type start null, rendered starts true, both strings start empty, and both lists start empty.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

data class InsightTooltipDetails(
        @SerializedName("tooltip_id")
        var tooltipId: String? = null,
        @SerializedName("tooltip_type")
        var tooltipType: String? = null,
        @SerializedName("action_type")
        var actionType: ArrayList<String>? = arrayListOf(),
        @SerializedName("rendered")
        var rendered: Boolean? = true,
        @SerializedName("page_url")
        var pageUrl: String? = "",
        @SerializedName("play_instance_id")
        var playInstanceId: String? = "",
        @SerializedName("tooltip_play_instances")
        var tooltipPlayInstances: ArrayList<PlayInsight> = arrayListOf()
)
