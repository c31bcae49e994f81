package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Which applications of an organization to list.
 */
data class ApplicationRequestData(
    var limit: Int = 10,
    var offset: Int = 0,
    var organization_id: String? = null,
    var type: String? = null
)
