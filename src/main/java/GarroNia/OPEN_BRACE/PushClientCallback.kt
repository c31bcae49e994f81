package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.PushClientApiResponse

/**
 * Receives the server's answer to a session analytics push, or a possibly null error message.
 */
interface PushClientCallback {
    fun onPushClientResponse(response: PushClientApiResponse)
    fun onPushClientError(error: String?)
}
