package org.zenvenix.player.feature.Playerlogout

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.LogoutCallback

import android.content.Context

/**
 * Ends the session on the server (ApiRepository.logout) and reports how it went.
 */
class PlayerLogoutRepository(private val context: Context) {
    private var callback: LogoutCallback? = null

    fun logout(callback: LogoutCallback) {
        this.callback = callback
    }

    fun execute() {
        ApiRepository.getInstance(context).logout().subscribe({ response ->
            // A refusal with a JSON body arrives here too: the server answered, but ended nothing.
            if (response?.code == LOGGED_OUT) callback?.onLogoutSuccess() else callback?.onLogoutComplete()
        }, { error -> callback?.onLogoutError(error?.message) })
    }

    companion object {
        private const val LOGGED_OUT = 1000
    }
}
