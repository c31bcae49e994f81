package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Which category to fetch.
 */
data class CategoryRequestData(
    var category_id: String? = null
)
