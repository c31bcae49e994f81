package org.zenvenix.player.feature

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.PushResponseCallback

import android.content.Context

import org.zenvenix.player.util.AppSessionManager

/**
 * Posts signed guide, tooltip and search bodies under the registered client's id
 * (ApiRepository.pushEvent) and reports the answer.
 */
class PlayerInsightAnalyticsForGuidePlayRepository(private val context: Context) {
    private var callback: PushResponseCallback? = null

    fun setResponseCallback(callback: PushResponseCallback) {
        this.callback = callback
    }

    fun sendBody(body: String) {
        ApiRepository.getInstance(context).pushEvent(AppSessionManager(context).appClientId, body)
            .subscribe({ callback?.onSuccess(it) }, { callback?.onFailure(it?.message) })
    }
}
