package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The reply of the tour call: the tour with its steps, or a code and message when there is none.
 */
class TourApiResponse {
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("data")
    var data: TourPostTour? = null

    @SerializedName("message")
    var message: List<String>? = null
}
