/*
 * Gson-mapped event chain record, all fields nullable; stepsDetails has no SerializedName, so its
 * JSON key is its own name.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

class EventChainInfo
{
  @SerializedName("app_client_id")
  var appClientId: String? = null

  @SerializedName("event_chain_id")
  var eventChainId: String? = null

  var stepsDetails: List<Any>? = null

  @SerializedName("signature")
  var signature: String? = null
}
