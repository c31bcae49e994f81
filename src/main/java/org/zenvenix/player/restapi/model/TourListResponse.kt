package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The tours of an application.
 */
class TourListResponse {
    @SerializedName("data")
    var data: List<Tour>? = null
}
