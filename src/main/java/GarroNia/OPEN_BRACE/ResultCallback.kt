/*
 * Reports an outcome: a code with optional user and token, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.User

interface ResultCallback
{
  fun onResult(code: Int, user: User?, token: String?)
  fun onError(message: String?)
}
