/*
 * Holds a play event's start and end times in milliseconds, serialized by Gson under snake_case
 * keys; both default to the time of construction.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

data class PlayInsight(
    @SerializedName("event_start_time")
    var eventStartTime: Long = System.currentTimeMillis(),

    @SerializedName("event_end_time")
    var eventEndTime: Long = System.currentTimeMillis()
) {

    override fun toString(): String {
        return "PlayInsight(eventStartTime=$eventStartTime, eventEndTime=$eventEndTime)"
    }

}
