package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.LogInResponse

/**
 * Interface to handle callback for Log In
 */
interface LogInCallback {

    /**
     * Receives the response on success, or a possibly null error message.
     */
    fun onSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)

}
