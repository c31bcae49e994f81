/*
 * Collects guide-play steps, tooltip plays and search events for a player session and sends them
 * to an insights push API as signed JSON bodies. Guide steps and tooltips are held in lists that
 * callAnalyticsAPI reads; it wraps one tutorial or tooltip payload and pushes it at once. Searches
 * instead queue in the payloads list through collectSearchEvent and go out together in
 * pushSearchInsights, leaving the queue only when that push succeeds. Every body passes through
 * getPayload for session fields, then getInsightsBody for the signature, then
 * callInsightAnalyticsForMIGuidePlay for sending.
 */
package org.zenvenix.player.feature.insights

import GarroNia.OPEN_BRACE.EventChainInfo
import GarroNia.OPEN_BRACE.InsightEventPayload
import GarroNia.OPEN_BRACE.InsightTooltipDetails
import GarroNia.OPEN_BRACE.InsightTooltipMiscellaneous
import GarroNia.OPEN_BRACE.InsightTutorialMiscellaneous
import GarroNia.OPEN_BRACE.InsightUtils
import GarroNia.OPEN_BRACE.PlayInsight
import GarroNia.OPEN_BRACE.PushResponseCallback
import GarroNia.OPEN_BRACE.SearchInsight

import android.content.Context

import androidx.annotation.Keep

import com.google.gson.Gson

import org.zenvenix.player.feature.PlayerInsightAnalyticsForGuidePlayRepository
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.ScreenSize
import org.zenvenix.player.util.AppSessionManager

import timber.log.Timber

class LogGuideEvent(private val context: Context) {

    /**
     * Set only by addEventData; reading it before the first call throws
     * UninitializedPropertyAccessException, as for any lateinit property.
     */
    private lateinit var stepDetail: InsightAnalyticsStepsDetail
    /**
     * Steps for the tutorial payload; addEventData clears it before each add, so it holds at most
     * the latest step.
     */
    private var stepsDetails: ArrayList<InsightAnalyticsStepsDetail> = ArrayList()
    private val sessionManager: AppSessionManager = AppSessionManager(context)
    /**
     * Queue of mi_search InsightEventPayload entries filled only by collectSearchEvent, which
     * casts the last entry back to InsightEventPayload with a SearchInsight inside, so no other
     * kind of entry may be queued here.
     */
    private val payloads = ArrayList<Any>()
    /**
     * One entry per tooltipId; nothing in this class clears it, so each tooltip push sends every
     * tooltip recorded so far.
     */
    private var tooltips: ArrayList<InsightTooltipDetails> = ArrayList()
    private var repository: PlayerInsightAnalyticsForGuidePlayRepository =
        PlayerInsightAnalyticsForGuidePlayRepository(context)

    /**
     * builds the detail of a single guide step
     *
     * @return                      InsightAnalyticsStepsDetail
     */
    @Keep
    private fun setupInsightStepsDetailData(
        step_id: String,
        step_title: String,
        step_order: String,
        stepStartTime: Long,
        stepEndTime: Long
    )
            : InsightAnalyticsStepsDetail {
        // step_order must parse as an Int; a value such as "2a" throws NumberFormatException out
        // of addEventData.
        return InsightAnalyticsStepsDetail(
            step_order.toInt(),
            step_id,
            step_title,
            stepStartTime,
            stepEndTime
        )
    }

    /**
     * create the version and other details for payload
     *
     * @return                      InsightEventPayload
     */
    @Keep
    private fun getPayload(eventType: String, entityCode: String, miscellaneous: Any?)
            : InsightEventPayload {
        return InsightEventPayload().apply {
            appCode = sessionManager.appCode
            userId = sessionManager.user.userId
            orgId = sessionManager.user.organizationId
            clientCode = sessionManager.clientCode + "1.0"
            roleId = sessionManager.appCode
            this.entityCode = entityCode
            eventTime = InsightUtils.currentTimeString()
            this.eventType = eventType
            url = "https://"
            userAgent = "Android"
            screenSize = getScreenSize(context)
            this.miscellaneous = miscellaneous
        }
    }

    /**
     * wraps the payloads into a signed push body
     *
     * @return                      EventChainInfo
     *
     */
    @Keep
    private fun getInsightsBody(payloadList: ArrayList<Any>): EventChainInfo {
        // Inside apply, stepsDetails resolves to the EventChainInfo property, not this class's
        // field, so it must be assigned before the signature line and the signature covers the
        // JSON of payloadList.
        return EventChainInfo().apply {
            appClientId = sessionManager.appClientId
            eventChainId = ""
            stepsDetails = payloadList
            // The signature is the hash of the payload JSON's hash joined to the session secret
            // key, so it depends on both the exact serialized payloads and the key.
            signature = InsightUtils.hash(
                InsightUtils.hash(Gson().toJson(stepsDetails))
                        + sessionManager.secretKey
            )
        }
    }

    /**
     * setup data for push API, invoke it and log the response
     *
     * @return                      nothing
     *
     */
    @Keep
    private fun callInsightAnalyticsForMIGuidePlay(insightAnalyticsPushClientBody: String, sentSearches: List<Any> = emptyList()) {
        InsightUtils.logBody(context, insightAnalyticsPushClientBody)
        // Registered before sendBody is called; both handlers only log, except that success also
        // drops the searches this body carried.
        repository.setResponseCallback(object : PushResponseCallback {
            override fun onSuccess(pushClientApiResponse: PushClientApiResponse) {
                Timber.e("pushClientApiResponse Success ${pushClientApiResponse.status}")
                // Takes only the searches this push carried off the class-level queue; a guide or
                // tooltip push carries none. On failure the queue is kept for a later
                // pushSearchInsights.
                payloads.removeAll(sentSearches)
            }

            override fun onFailure(message: String?) {
                Timber.e("pushClientApiResponse Failed $message")
            }
        })
        repository.sendBody(insightAnalyticsPushClientBody)
    }

    /**
     * builds the screen size details
     *
     * @return                      ScreenSize
     *
     */
    @Keep
    private fun getScreenSize(context: Context): ScreenSize {
        return ScreenSize().apply {
            height = InsightUtils.screenHeight(context)
            width = InsightUtils.screenWidth(context)
        }
    }

    /**
     * records the detail of the current guide step
     *
     * @param step_id
     * @param step_title
     * @param step_order
     *
     */
    @Keep
    fun addEventData(
        step_id: String,
        step_title: String,
        step_order: String

    ) {
        // Clearing first means the lookup below always runs on an empty list, so the new step is
        // always added.
        stepsDetails.clear()
        // Start and end are both read at the moment of the call, so each step records a span of
        // zero or almost zero milliseconds.
        stepDetail = setupInsightStepsDetailData(
            step_id,
            step_title,
            step_order,
            System.currentTimeMillis(),
            System.currentTimeMillis()
        )
        val insightGuideStepDetails =
            stepsDetails.firstOrNull { it.stepId == step_id }
        if (insightGuideStepDetails == null) {
            stepsDetails.add(stepDetail)
        }
    }

    @Keep
    fun addTooltipEvent(
        step_id: String,
        tooltip_type: String,
        pageUrl: String
    ) {
        // The click is added only if actionType is already non-null; a null list stays null and no
        // action is recorded.
        val tooltip = InsightTooltipDetails().apply {
            tooltipId = step_id
            this.tooltipType = tooltip_type
            this.pageUrl = pageUrl
            actionType?.add(EVENT_CLICK)
            rendered = true
            playInstanceId = InsightUtils.playInstanceId()
        }
        val insightTooltipDetails =
            tooltips.firstOrNull { it.tooltipId == step_id }
        // For a repeated id, e.g. a second call with step_id "t1", the stored t1 entry gains a
        // second PlayInsight and the freshly built tooltip is discarded; a new id is appended with
        // one PlayInsight.
        insightTooltipDetails?.let {
            it.tooltipPlayInstances.add(PlayInsight())
        } ?: kotlin.run {
            tooltip.tooltipPlayInstances.add(PlayInsight())
            tooltips.add(tooltip)
        }
    }

    @Keep
    fun collectSearchEvent(
        searchKeyword: String,
        resultsReturned: String,
        searchResultClicked: Boolean,
        entityCode: String
    ) {
        // Blank or whitespace-only keywords are dropped before anything is built or queued.
        if (searchKeyword.trim().isEmpty()) {
            return
        }
        val searchInsights = SearchInsight().apply {
            displayName = sessionManager.user.firstName
            uniqueUserId = sessionManager.user.userEmail
            url = "https://google.com"
            eventEndTime = System.currentTimeMillis()
            eventStartTime = System.currentTimeMillis()
            this.searchKeyword = searchKeyword
            this.resultsReturned = resultsReturned
            this.searchResultClicked = searchResultClicked
        }
        val payload = getPayload("mi_search", entityCode, searchInsights)
        // Worked case: "cat" unclicked then "cat" clicked leaves one entry, the clicked one; a
        // third "cat" is appended because the last entry is now clicked, and a different keyword
        // such as "dog" is always appended.
        if (payloads.size > 0) {
            val searchInsightsLast =
                (payloads[payloads.size - 1] as InsightEventPayload).miscellaneous as SearchInsight
            if (searchInsightsLast.searchKeyword == searchKeyword && searchInsightsLast.searchResultClicked == false) {
                payloads[payloads.size - 1] = payload
            } else
                payloads.add(payload)
        } else
            payloads.add(payload)
    }

    /**
     * builds the insight body for a guide play or tooltip event and pushes it to the API
     *
     * @param isGuidePlayed
     * @param tour_id
     * @param application_id
     * @param eventType
     * @return                      nothing
     *
     */
    @Keep
    fun callAnalyticsAPI(isGuidePlayed: Int, tour_id: String, application_id: String, eventType: String,tutorialRenderType:String="",tutorialType:String="") {
        // Both stay 0 when no step has been recorded.
        var eventStartTime = 0L
        var eventEndTime = 0L
        if (stepsDetails.size > 0) {
            eventStartTime = stepsDetails[0].eventStartTime
            eventEndTime = stepsDetails[stepsDetails.size - 1].eventEndTime
        }
        // Any eventType other than mi_tutorial_guide_play is sent as a tooltip payload.
        val miscellaneous = if (eventType == "mi_tutorial_guide_play") InsightTutorialMiscellaneous().apply {
            guideId = tour_id
            triggerSource = "panel"
            guideComplete = isGuidePlayed
            guideOpen = 1
            this.playInstanceId = InsightUtils.playInstanceId()
            displayName = sessionManager.user.firstName
            uniqueUserId = sessionManager.user.userEmail
            this.eventStartTime = eventStartTime
            this.eventEndTime = eventEndTime
            url = ""
            tutorialRendered = tutorialRenderType
            type = tutorialType
            this.insightAnalyticsStepsDetails = this@LogGuideEvent.stepsDetails
        } else InsightTooltipMiscellaneous().apply {
            // These assignments overwrite the step-based times with the first play instance of the
            // first and last tooltip; index 0 exists for every stored tooltip because
            // addTooltipEvent adds a PlayInsight before storing it.
            if (tooltips.size > 0) {
                eventStartTime = tooltips[0].tooltipPlayInstances[0].eventStartTime
                eventEndTime = tooltips[tooltips.size - 1].tooltipPlayInstances[0].eventEndTime
            }
            displayName = sessionManager.user.firstName
            uniqueUserId = sessionManager.user.userEmail
            this.eventStartTime = eventStartTime
            this.eventEndTime = eventEndTime
            url = "https://google.com"
            toolTipDetails = tooltips
        }


        val payload = getPayload(eventType, tour_id, miscellaneous)
        // This local list shadows the search queue field, and no sentSearches are passed below, so
        // a guide or tooltip push neither sends nor removes queued searches.
        val payloads = ArrayList<Any>()
        payloads.add(payload)
        val insightsBody = getInsightsBody(payloads)
        val insightAnalyticsPushClientBody: String =
            Gson().toJson(insightsBody)
        callInsightAnalyticsForMIGuidePlay(insightAnalyticsPushClientBody)
    }

    @Keep
    fun pushSearchInsights() {
        // Does nothing when no search is queued.
        if (payloads.size > 0) {
            val insightsBody = getInsightsBody(payloads)
            val insightAnalyticsPushClientBody: String =
                Gson().toJson(insightsBody)
            // A snapshot copy is passed so success removes only the searches in this body, keeping
            // any queued while the push was in flight.
            callInsightAnalyticsForMIGuidePlay(insightAnalyticsPushClientBody, ArrayList(payloads))
        }
    }

    companion object {
        /**
         * Action type added to each newly built tooltip.
         */
        const val EVENT_CLICK = "click"
        const val EVENT_GUIDANCE = "guidance"
    }

}
