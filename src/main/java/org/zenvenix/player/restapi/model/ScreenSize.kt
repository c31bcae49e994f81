package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The screen size in pixels, sent with every analytics payload.
 */
class ScreenSize {
    @SerializedName("height")
    var height: Int = 0

    @SerializedName("width")
    var width: Int = 0
}
