/*
 * Holds one search event for Gson serialization: the keyword, the result count as a string,
 * whether a result was clicked, the user's display name and id, and the start and end times. Every
 * field defaults to null, and url has no @SerializedName, so Gson uses its field name.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

data class SearchInsight(
    @SerializedName("search_keyword")
    var searchKeyword: String? = null,

    @SerializedName("results_returned")
    var resultsReturned: String? = null,

    @SerializedName("search_result_clicked")
    var searchResultClicked: Boolean? = null,

    @SerializedName("display_name")
    var displayName: String? = null,

    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,

    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,

    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,

    var url: String? = null
) {

    override fun toString(): String {
        return "SearchInsight(searchKeyword=$searchKeyword, resultsReturned=$resultsReturned, searchResultClicked=$searchResultClicked, displayName=$displayName, uniqueUserId=$uniqueUserId, eventStartTime=$eventStartTime, eventEndTime=$eventEndTime, url=$url)"
    }

}
