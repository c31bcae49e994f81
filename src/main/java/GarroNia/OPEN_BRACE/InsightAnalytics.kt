/*
 * Builds a signed analytics body holding one event for the current session: the app and client
 * codes, the user, a UTC time, the event type and the screen size. The payload list goes out as
 * stepsDetails, with a signature over that list.
 */
package GarroNia.OPEN_BRACE

import android.content.Context

import com.google.gson.Gson

import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.ScreenSize
import org.zenvenix.player.util.AppSessionManager

/**
 * Builds the signed body of a session event such as "mi_logout", signed as LogGuideEvent signs its
 * bodies.
 */
class InsightAnalytics private constructor() {

    fun buildBody(sessionManager: AppSessionManager, context: Context, eventType: String): InsightAnalyticsPushClientBody {
        val user = sessionManager.user
        val payloads = arrayListOf<Any>(InsightEventPayload().apply {
            appCode = sessionManager.appCode
            // "1.0" is appended to the client code: acme-android gives acme-android1.0.
            clientCode = sessionManager.clientCode + "1.0"
            userId = user.userId
            orgId = user.organizationId
            roleId = sessionManager.appCode
            entityCode = user.userId
            eventTime = InsightUtils.currentTimeString()
            this.eventType = eventType
            userAgent = "Android"
            screenSize = ScreenSize().apply {
                height = InsightUtils.screenHeight(context)
                width = InsightUtils.screenWidth(context)
            }
        })
        return InsightAnalyticsPushClientBody().apply {
            appClientId = sessionManager.appClientId
            stepsDetails = payloads
            // Hex SHA-256 of the payload list's JSON, joined with the secret key and hashed again;
            // it hashes the same list that is sent as stepsDetails.
            signature = InsightUtils.hash(InsightUtils.hash(Gson().toJson(payloads)) + sessionManager.secretKey)
        }
    }

    companion object {
        /**
         * Created once, when the companion is loaded; getInstance always returns this one.
         */
        private val instance = InsightAnalytics()

        fun getInstance() = instance
    }
}
