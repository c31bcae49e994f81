/*
 * Robolectric tests of the notifications dialog that HostActivity opens through showNotifications.
 * listed() reads the title of each row and closes the dialog again. store() writes per-tour status
 * JSON into the session, so each test can set stored state and compare the tours that get listed.
 */
package org.zenvenix.player

import android.view.View
import android.view.ViewGroup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.zenvenix.example.HostActivity
import org.zenvenix.example.waitUntil
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /** The titles the dialog lists, or null when showNotifications shows nothing; the dialog is closed again. */
    private fun listed(host: HostActivity): List<String>? {
        if (!host.showNotifications()) return null
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The rows' container is the title view's grandparent, and each of its children is one
        // row.
        val list = (ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.tv_notification_preview_guide_title)
            .parent.parent as ViewGroup)
        val titles = (0 until list.childCount).map { list.getChildAt(it).text(R.id.tv_notification_preview_guide_title) }
        ShadowDialog.getLatestDialog().dismiss()
        // Idling lets the dismissal finish before the next showNotifications call.
        idleFor(10)
        return titles
    }

    private fun store(host: HostActivity, vararg statuses: Pair<String, String>) {
        AppSessionManager(host).setNotificationStatuses(JSONObject().apply { statuses.forEach { (tour, status) -> put(tour, status) } })
    }

    @Test
    fun listsTheActivitysOverlayToursWhileTheirRulesAllow() {
        val host = signedInHost()
        assertEquals(listOf("What's new", "Weekly tip"), listed(host))
        // Each showing is recorded, so the list shrinks call by call until showNotifications
        // returns false.
        assertEquals(listOf("Weekly tip"), listed(host))
        assertEquals(null, listed(host))
        // The latest dialog is still the one that listed() closed, since no new dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun storedStatusesDecide() {
        val host = signedInHost()
        // One minute ahead keeps a watch-later time in the future; 1000 ms after the epoch is long
        // past.
        val later = System.currentTimeMillis() + 60_000
        // frequency 2: a count below it shows, one at it does not; another stored status hides
        store(host, "302" to """{"notification_status":"shown","notification_display_count":1}""", "301" to """{"notification_status":"dismissed"}""")
        assertEquals(listOf("Weekly tip"), listed(host))
        // Tour 302 at its display count of 2 and tour 301 waiting until later both stay hidden.
        store(host, "302" to """{"notification_display_count":2}""", "301" to """{"notification_status":"watch_later","watch_later_time":$later}""")
        assertEquals(null, listed(host))
        // Once the watch-later time has passed, tour 301 shows again.
        store(host, "302" to """{"notification_display_count":2}""", "301" to """{"notification_status":"watch_later","watch_later_time":1000}""")
        assertEquals(listOf("What's new"), listed(host))
    }

    @Test
    fun aTapOpensTheToursGuide() {
        val host = signedInHost()
        host.showNotifications()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The row to tap is the parent of the view that shows "What's new".
        val titles = ArrayList<View>().also {
            ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, "What's new", View.FIND_VIEWS_WITH_TEXT)
        }
        (titles.single().parent as View).performClick()
        waitUntil { host.supportFragmentManager.findFragmentByTag(IPSDKTutorialDialog::class.java.name)?.view != null }
        val guide = host.supportFragmentManager.findFragmentByTag(IPSDKTutorialDialog::class.java.name)!!.requireView()
        // The guide fills in its title after its view exists, so the test waits for the text.
        waitUntil { guide.text(R.id.tv_Tutorial_preview_guide_title).isNotEmpty() }
        assertEquals("Three new features this month.", guide.text(R.id.tv_Tutorial_preview_guide_title))
        (guide.parent as? ViewGroup)?.let { guide.findViewById<View>(R.id.iv_TutorialClose).performClick() }
        // Idling lets the guide close before the test ends.
        idleFor(10)
    }
}
