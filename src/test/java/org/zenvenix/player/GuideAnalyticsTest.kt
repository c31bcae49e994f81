/*
 * Robolectric tests that feed events to LogGuideEvent and read what StubServer received after a
 * mark taken at the start of each test. They check the signature and step fields of a guide play.
 * They also check that searches stay queued until a push is accepted, and that a tooltip push
 * neither repeats a tooltip nor drains the search queue.
 */
package org.zenvenix.player

import GarroNia.OPEN_BRACE.InsightUtils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.example.waitUntil
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class GuideAnalyticsTest {

    /**
     * Each posted body lists one object per event in its stepsDetails array.
     */
    private fun payloads(body: String) = JSONObject(body).getJSONArray("stepsDetails").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    /**
     * Reads LogGuideEvent's private payloads field by reflection to see what is still queued;
     * renaming that field breaks this helper.
     */
    private fun queued(events: LogGuideEvent) =
        LogGuideEvent::class.java.getDeclaredField("payloads").apply { isAccessible = true }.get(events) as List<*>

    private fun keywords(body: String) = payloads(body).map { it.getJSONObject("miscellaneous").getString("search_keyword") }

    @Test
    fun aGuidePlayIsSentSignedWithItsSteps() {
        val host = signedInHost()
        val since = StubServer.received.size
        LogGuideEvent(host).apply {
            addEventData("1012", "Step 2", "2")
            callAnalyticsAPI(0, "101", "app-1", "mi_tutorial_guide_play")
        }
        waitUntil { StubServer.bodies("/events", since).isNotEmpty() }
        val body = StubServer.bodies("/events", since).single()
        // The signature is checked against the exact text sent: the 15 characters of
        // "stepsDetails": are skipped, and the list is taken to end where the signature field
        // begins.
        val list = body.substring(body.indexOf("\"stepsDetails\":") + 15, body.indexOf(",\"signature\""))
        val secret = AppSessionManager(host).secretKey
        assertEquals(InsightUtils.hash(InsightUtils.hash(list) + secret), JSONObject(body).getString("signature"))
        val guide = payloads(body).single().getJSONObject("miscellaneous")
        assertEquals(listOf("101", 0, "1012"),
            listOf(guide.getString("guide_id"), guide.getInt("guide_complete"), guide.getJSONArray("steps_details").getJSONObject(0).getString("step_id")))
    }

    @Test
    fun searchesQueueUntilAPushSucceeds() {
        val host = signedInHost()
        val session = AppSessionManager(host)
        val secret = session.secretKey
        val since = StubServer.received.size
        val events = LogGuideEvent(host)
        // blank keywords are dropped; an unclicked repeat of the last keyword replaces it, a clicked one does not
        listOf("start" to false, "start" to false, "  " to false, "help" to true, "help" to false)
            .forEach { (keyword, clicked) -> events.collectSearchEvent(keyword, "2", clicked, "search-box") }
        // With a wrong secret the first push still reaches the server but is not accepted, so its
        // searches stay queued for the next push.
        session.secretKey = "not-the-secret"
        events.pushSearchInsights()
        waitUntil { StubServer.bodies("/events", since).size == 1 }
        session.secretKey = secret
        events.collectSearchEvent("profile", "1", true, "search-box")
        events.pushSearchInsights()
        // the reply to that push takes its searches off the queue
        waitUntil { StubServer.bodies("/events", since).size == 2 && queued(events).isEmpty() }
        events.pushSearchInsights()
        // Gives a stray third request time to arrive before the count is checked.
        idleFor(500)
        val sent = StubServer.bodies("/events", since)
        // Five collected searches leave three: the blank keyword is dropped and the second
        // unclicked start replaces the first, leaving start, help, help.
        assertEquals(listOf("start", "help", "help"), keywords(sent[0]))
        assertEquals(listOf("start", "help", "help", "profile"), keywords(sent[1]))
        assertEquals(2, sent.size)
    }

    @Test
    fun aTooltipPushListsEachTooltipOnceAndLeavesTheSearchQueue() {
        val host = signedInHost()
        val since = StubServer.received.size
        val events = LogGuideEvent(host)
        events.collectSearchEvent("start", "2", false, "search-box")
        // The same tooltip added twice yields one tooltip entry with two play instances.
        repeat(2) { events.addTooltipEvent("2012", "guidance", "https://google.com") }
        events.callAnalyticsAPI(0, "201", "app-1", "mi_tooltip_shown")
        waitUntil { StubServer.bodies("/events", since).size == 1 }
        val tooltips = payloads(StubServer.bodies("/events", since)[0]).single().getJSONObject("miscellaneous").getJSONArray("tooltips_details")
        assertEquals(listOf(1, 2), listOf(tooltips.length(), tooltips.getJSONObject(0).getJSONArray("tooltip_play_instances").length()))
        // The tooltip push's reply is awaited first, so the search push that follows still finds
        // start queued.
        awaitReplies()
        events.pushSearchInsights()
        waitUntil { StubServer.bodies("/events", since).size == 2 }
        assertEquals(listOf("start"), keywords(StubServer.bodies("/events", since)[1]))
    }
}
