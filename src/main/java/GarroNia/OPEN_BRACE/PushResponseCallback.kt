package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.PushClientApiResponse

/**
 * Receives the server's answer to an analytics push, or a possibly null error message.
 */
interface PushResponseCallback {
    fun onSuccess(pushClientApiResponse: PushClientApiResponse)
    fun onFailure(message: String?)
}
