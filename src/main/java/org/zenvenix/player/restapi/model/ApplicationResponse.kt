/*
 * Gson fills the untyped data with the reply's maps, lists or values.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * One application.
 */
class ApplicationResponse {
    @SerializedName("data")
    var data: Any? = null
}
