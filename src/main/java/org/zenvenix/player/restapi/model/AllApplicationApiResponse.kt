package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The applications of an organization.
 */
class AllApplicationApiResponse {
    @SerializedName("data")
    var data: Any? = null
}
