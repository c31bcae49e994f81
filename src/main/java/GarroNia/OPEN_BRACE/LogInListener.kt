package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.LogInResponse

/**
 * Listener to receive events for Log In
 */
interface LogInListener {

    /**
     * Receives the response on success, or a possibly null error message.
     */
    fun onSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)

}
