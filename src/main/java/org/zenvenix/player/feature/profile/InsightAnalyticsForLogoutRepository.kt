package org.zenvenix.player.feature.profile

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.PushClientCallback

import android.content.Context

import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.util.AppSessionManager

/**
 * Sends a session analytics body under the registered client's id
 * (ApiRepository.pushInsightAnalytics) and reports the answer to the registered callback.
 */
class InsightAnalyticsForLogoutRepository(private val context: Context) {
    private var callback: PushClientCallback? = null

    fun register(callback: PushClientCallback) {
        this.callback = callback
    }

    fun send(body: InsightAnalyticsPushClientBody) {
        ApiRepository.getInstance(context).pushInsightAnalytics(AppSessionManager(context).appClientId, body)
            .subscribe({ callback?.onPushClientResponse(it) }, { callback?.onPushClientError(it?.message) })
    }
}
