/*
 * Robolectric tests of the smart-tip icons and tooltips that the host activity places beside
 * on-screen views for a signed-in user's tours. Each test starts from shownTips, which signs in
 * against the stub server, shows the tips and runs the main looper until the bottom icon 2021
 * exists. Icons are found by their step id used as view id, tooltips by the tag tooltipTitle_ plus
 * that id, and targets by content description, measured through TooltipHost.getViewRect. Requests
 * a tap sends are read from StubServer.received after a mark taken just before the tap, because
 * that list grows over the whole run.
 */
package org.zenvenix.player

import GarroNia.OPEN_BRACE.TooltipHost

import android.view.View
import android.view.ViewGroup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.example.HostActivity
import org.zenvenix.example.waitUntil
import org.zenvenix.player.feature.tooltip.IPSDKPlayerTooltipUtils
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

@RunWith(RobolectricTestRunner::class)
class SmartTipsTest {

    private fun shownTips(): HostActivity {
        val host = signedInHost()
        host.showSmartTips()
        // The 3100 ms advance Robolectric's clock past delayed posts, and waiting for icon 2021
        // makes sure the last icon is on screen before any position is read.
        idleFor(3100)
        waitUntil { host.findViewById<View>(2021) != null }
        idleFor(100)
        return host
    }

    private fun tooltip(host: HostActivity, stepId: Int) =
        host.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<ViewGroup>("tooltipTitle_$stepId")

    /**
     * first() throws when no view has that content description, so a changed description fails
     * here rather than in an assertion.
     */
    private fun target(host: HostActivity, description: String) =
        TooltipHost().getViewRect(host.findViewById<ViewGroup>(android.R.id.content).let { root ->
            ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()
        })

    @Test
    fun iconsStandBesideTheVisibleTargetsOfThisActivitysTours() {
        val host = shownTips()
        val size = CommonUtil.dpToPx(host, 40)
        val start = target(host, "Start button")
        val help = target(host, "Help link")
        val profile = target(host, "Profile button")
        val right = host.findViewById<View>(2011)
        val left = host.findViewById<View>(2012)
        val bottom = host.findViewById<View>(2021)
        // The right icon starts at the target's right edge and is centred vertically with integer
        // division: with top 100, height 60 and a 40 px icon, y = 100 + 30 - 20 = 110.
        assertEquals(listOf(start.right, start.top + start.height() / 2 - size / 2), listOf(right.x.toInt(), right.y.toInt()))
        // The left icon ends at the target's left edge, so its x is left minus the icon size, with
        // y centred as above.
        assertEquals(listOf(help.left - size, help.top + help.height() / 2 - size / 2), listOf(left.x.toInt(), left.y.toInt()))
        // The bottom icon is centred horizontally and starts at the target's bottom edge.
        assertEquals(listOf(profile.left + profile.width() / 2 - size / 2, profile.bottom), listOf(bottom.x.toInt(), bottom.y.toInt()))
        // hidden and missing targets, and the tour of another activity, get nothing
        listOf(2013, 2014, 2031).forEach { assertNull(host.findViewById<View>(it)) }
        // Right after showing, step 2011's tooltip is already open with its title, while 2012's
        // stays closed until tapped.
        assertEquals("Press Start to begin.", tooltip(host, 2011).text(R.id.tvSmartTipTitle))
        assertNull(tooltip(host, 2012))
        // the tour stored without steps was fetched and stored with them
        assertEquals(1, AppSessionManager(host).tours.first { it.tour_id == "202" }.steps.size)
        // showing the tips again replaces each icon
        host.showSmartTips()
        idleFor(3100)
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        // Only direct children of the content view are counted, so a copy left from the first
        // showing would make the count 2.
        assertEquals(1, (0 until content.childCount).count { content.getChildAt(it).id == 2011 })
    }

    @Test
    fun aTapTogglesTheTooltipAndReportsIt() {
        val host = shownTips()
        // Marks how many requests the server has seen, so only those caused by the tap are read.
        val since = StubServer.received.size
        host.findViewById<View>(2012).performClick()
        assertEquals("Help answers your questions.", tooltip(host, 2012).text(R.id.tvSmartTipTitle))
        waitUntil { StubServer.bodies("/events", since).isNotEmpty() }
        // single() fails if the tap sent more than one event body; the tour id goes out as
        // entity_code and the step id as tooltip_id.
        val payload = JSONObject(StubServer.bodies("/events", since).single()).getJSONArray("stepsDetails").getJSONObject(0)
        assertEquals(listOf("mi_tooltip_shown", "201"), listOf(payload.getString("event_type"), payload.getString("entity_code")))
        assertEquals("2012", payload.getJSONObject("miscellaneous").getJSONArray("tooltips_details").getJSONObject(0).getString("tooltip_id"))
        // A second tap on the same icon must close the tooltip again.
        host.findViewById<View>(2012).performClick()
        assertNull(tooltip(host, 2012))
    }

    @Test
    fun hidingRemovesEveryIconAndTooltip() {
        val host = shownTips()
        IPSDKPlayerTooltipUtils.create().hideTourSteps(host)
        listOf(2011, 2012, 2021).forEach { assertNull(host.findViewById<View>(it)) }
        assertNull(tooltip(host, 2011))
        // Hiding must leave the activity's own content root in place.
        assertNotNull(host.findViewById<View>(android.R.id.content))
    }
}
