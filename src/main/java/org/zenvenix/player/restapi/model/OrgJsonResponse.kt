package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * An organization as an application sees it.
 */
class OrgJsonResponse {
    @SerializedName("data")
    var data: Any? = null
}
