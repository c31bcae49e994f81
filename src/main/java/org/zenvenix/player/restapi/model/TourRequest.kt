package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Which application's tours to list.
 */
data class TourRequest(
    @SerializedName("application_id")
    var applicationId: String? = null
)
