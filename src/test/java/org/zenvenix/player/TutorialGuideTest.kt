/*
 * Robolectric tests of the tutorial dialog that HostActivity.openTutorial opens for a tour id, run
 * against the stub server after signedInHost. They drive its Next, Previous and Close buttons and
 * check its text, size, fetching, reporting, video player and restoration. Reported plays are read
 * back through guidePlays from the /events bodies received after a mark taken before opening. The
 * dialog's view and the server's replies arrive later, so each test waits with waitUntil before
 * reading them.
 */
package org.zenvenix.player

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.zenvenix.example.HostActivity
import org.zenvenix.example.waitUntil
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.util.CommonUtil

@RunWith(RobolectricTestRunner::class)
class TutorialGuideTest {

    /**
     * Takes the first stepsDetails entry of each event body after the mark, keeps guide-play
     * events and returns their miscellaneous objects, which hold guide_id and guide_complete.
     */
    private fun guidePlays(since: Int) = StubServer.bodies("/events", since).map { JSONObject(it).getJSONArray("stepsDetails").getJSONObject(0) }
        .filter { it.getString("event_type") == "mi_tutorial_guide_play" }.map { it.getJSONObject("miscellaneous") }

    @Test
    fun showsTheFirstOfTwoTextSteps() {
        val dialog = signedInHost().openTutorial("102")
        // The dialog's view exists only once its fragment transaction has run on the main looper.
        waitUntil { dialog.view != null }
        val view = dialog.requireView()
        assertEquals("Step :  1/2", view.text(R.id.tvStepCount))
        assertEquals("First, press Start.", view.text(R.id.tv_Tutorial_preview_guide_title))
    }

    @Test
    fun navigationStaysWithinTheSteps() {
        val dialog = signedInHost().openTutorial("102")
        waitUntil { dialog.view != null }
        val view = dialog.requireView()
        val next = view.findViewById<View>(R.id.btTutorialNext)
        val previous = view.findViewById<View>(R.id.btTutorialPrevious)
        // Previous is hidden on the first step, yet performClick still reaches its listener, so
        // the counter staying at 1/2 shows the index cannot go below the first step.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(next.visibility, previous.visibility))
        previous.performClick()
        assertEquals("Step :  1/2", view.text(R.id.tvStepCount))
        next.performClick()
        // The second Next press is made on the last step, where Next is hidden, and must leave the
        // counter at 2/2.
        next.performClick()
        assertEquals("Step :  2/2", view.text(R.id.tvStepCount))
        assertEquals("Then open Help.", view.text(R.id.tv_Tutorial_preview_guide_title))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(next.visibility, previous.visibility))
        previous.performClick()
        assertEquals("Step :  1/2", view.text(R.id.tvStepCount))
    }

    @Test
    fun stepIsSizedInPercentOfTheScreen() {
        val host = signedInHost()
        val dialog = host.openTutorial("102")
        waitUntil { dialog.view != null }
        val params = dialog.requireView().findViewById<View>(R.id.mainViewContainer).layoutParams as FrameLayout.LayoutParams
        // The expected value multiplies before dividing, so it floors once: a 1080 px wide screen
        // gives 864.
        assertEquals(80 * CommonUtil.getScreenWidth(host) / 100, params.width)
        // With a 1920 px screen and a 72 px status bar: 60 * 1848 / 100 = 1108.
        assertEquals(60 * (CommonUtil.getScreenHeight(host) - CommonUtil.getStatusBarHeight(host)) / 100, params.height)
    }

    @Test
    fun fetchesMissingStepsAndReportsAnUnfinishedPlayOnClose() {
        val host = signedInHost()
        val since = StubServer.received.size
        val dialog = host.openTutorial("103")
        // Tour 103 is stored without steps, so the counter stays empty until they come from the
        // tour call.
        waitUntil { dialog.view?.text(R.id.tvStepCount)?.isNotEmpty() == true }
        assertEquals("These steps came from the tour call.", dialog.requireView().text(R.id.tv_Tutorial_preview_guide_title))
        dialog.requireView().findViewById<View>(R.id.iv_TutorialClose).performClick()
        waitUntil { guidePlays(since).isNotEmpty() }
        // The extra half second gives a second report time to arrive, which the one-element list
        // below would reject.
        idleFor(500)
        assertEquals(listOf("103:0"), guidePlays(since).map { it.getString("guide_id") + ":" + it.getInt("guide_complete") })
    }

    @Test
    fun failedPdfEndsTheGuideAsCompleteOnItsLastStep() {
        val host = signedInHost()
        val since = StubServer.received.size
        val dialog = host.openTutorial("101")
        waitUntil { dialog.view != null }
        // Three Next presses reach the fourth step, whose file fails to load; the dialog then
        // dismisses itself, so dialog.dialog becomes null.
        repeat(3) { dialog.requireView().findViewById<View>(R.id.btTutorialNext).performClick() }
        waitUntil { dialog.dialog == null }
        assertEquals("Error loading file", ShadowToast.getTextOfLatestToast())
        waitUntil { guidePlays(since).isNotEmpty() }
        assertEquals(1, guidePlays(since).single().getInt("guide_complete"))
    }

    @Test
    fun offlineNothingIsFetched() {
        val host = signedInHost()
        val connectivity = host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val since = StubServer.received.size
        val dialog = host.openTutorial("103")
        waitUntil { dialog.view != null }
        // Advancing the clock lets any delayed fetch run, so the empty counter and missing
        // /tours/103 request show that no fetch was made.
        idleFor(500)
        assertTrue(dialog.requireView().text(R.id.tvStepCount).isEmpty())
        assertFalse(StubServer.received.drop(since).any { it.getString("path") == "/tours/103" })
    }

    @Test
    fun stepsFetchedAfterTheCloseAreDropped() {
        val host = signedInHost()
        val since = StubServer.received.size
        val dialog = host.openTutorial("103")
        // Running the transaction now creates the view at once, so Close is pressed before the
        // steps reply can arrive.
        host.supportFragmentManager.executePendingTransactions()
        dialog.requireView().findViewById<View>(R.id.iv_TutorialClose).performClick()
        host.supportFragmentManager.executePendingTransactions()
        waitUntil { StubServer.received.drop(since).any { it.getString("path") == "/tours/103" } }
        // Half a second of real time lets the /tours/103 reply come back and be handled; the view
        // must still be gone afterwards.
        awaitReplies()
        assertNull(dialog.view)
    }

    @Test
    fun closingAVideoStepReleasesItsPlayer() {
        val dialog = signedInHost().openTutorial("101")
        waitUntil { dialog.view != null }
        repeat(2) { dialog.requireView().findViewById<View>(R.id.btTutorialNext).performClick() }
        // Two Next presses reach the video step; the player is read before Close because the
        // PlayerView goes away with the dialog.
        val player = dialog.requireView().findViewById<PlayerView>(R.id.exo_videoTutorial_view).player!!
        dialog.requireView().findViewById<View>(R.id.iv_TutorialClose).performClick()
        waitUntil { dialog.view == null }
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun aRecreatedGuideShowsItsTourAgain() {
        signedInHost()
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        controller.get().openTutorial("102")
        controller.get().supportFragmentManager.executePendingTransactions()
        // recreate rebuilds the activity and the fragment manager restores the dialog under its
        // tag, so the new instance is looked up rather than reusing the old reference.
        controller.recreate()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("tutorial") as IPSDKTutorialDialog
        waitUntil { dialog.view != null }
        assertEquals("Step :  1/2", dialog.requireView().text(R.id.tvStepCount))
    }
}
