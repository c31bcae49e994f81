package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * A category with its tours.
 */
class CategoryResponse {
    @SerializedName("data")
    var data: Any? = null
}
