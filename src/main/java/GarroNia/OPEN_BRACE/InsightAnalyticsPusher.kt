package GarroNia.OPEN_BRACE

import android.content.Context

import com.google.gson.Gson

import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody

/**
 * Writes a session analytics body to the library's log as it goes out; the repository that sends
 * it reports the answer.
 */
object InsightAnalyticsPusher {
    fun push(context: Context, body: InsightAnalyticsPushClientBody) {
        InsightUtils.logBody(context, Gson().toJson(body))
    }
}
