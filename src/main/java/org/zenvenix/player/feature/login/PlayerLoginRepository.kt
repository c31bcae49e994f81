package org.zenvenix.player.feature.login

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.ResultCallback

import android.content.Context

import org.zenvenix.player.restapi.model.LogInBody

/**
 * Signs in with the organization's keys (ApiRepository.logInWithKeys), whose JWT the caller has
 * set on RestfulService.
 */
class PlayerLoginRepository(private val context: Context) {
    private var callback: ResultCallback? = null

    fun login(callback: ResultCallback) {
        this.callback = callback
    }

    fun execute() {
        ApiRepository.getInstance(context).logInWithKeys(LogInBody()).subscribe(
            { response -> callback?.onResult(response.code, response.data, response.data?.accesstoken) },
            { error -> callback?.onError(error?.message) })
    }
}
