package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The signature that gives access to one file on the CDN.
 */
class CDNSignatureResponse {
    @SerializedName("signature")
    var signature: String? = null
}
