/*
 * Drives the example host through the library's screens in one Robolectric test and prints what
 * each one shows. run signs in first. It then walks through the tutorial guide, smart tips,
 * notifications, a slideshow page, an ExoPlayer video and search analytics. The profile's logout
 * comes last, and after it run signs in again as a guest on a fresh activity. Every wait goes
 * through waitUntil, which keeps the main looper running until a condition holds. show walks a
 * view tree for texts, hidden ids and images, and passes a window to snapshot for a PNG.
 */
package org.zenvenix.example

import GarroNia.OPEN_BRACE.ExoPlayerHelper
import GarroNia.OPEN_BRACE.MediaPlayerManager
import GarroNia.OPEN_BRACE.PlayerStateListener
import GarroNia.OPEN_BRACE.PlayerStateProvider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.R
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.tooltip.IPSDKPlayerTooltipUtils
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.util.AppSessionManager

import timber.log.Timber

/**
 * Runs the example host app under Robolectric, which stands in for Android, against the stub server
 * (README), and prints what each of the library's screens shows; a PNG of each goes to
 * target/example. It asserts nothing: `mvn -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHostRun {

    @Test
    fun run() {
        // Sends every library log line that goes through Timber to standard output, indented under
        // the section being printed.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println("    (library log) $message")
        })
        // Called before the first activity is built, so the provider exists before any library
        // code runs here.
        startLibraryProvider()
        // A var because confirming logout finishes this activity, and the guest sign-in at the end
        // needs a new one.
        var host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // "pending" means no answer yet, because signIn passes null on success and a message on
        // failure; the print below turns null into "ok".
        var outcome: String? = "pending"
        host.signIn("ada@acme.test", "ada-pass") { outcome = it }
        waitUntil { outcome != "pending" }
        println("Signed in as ada@acme.test: ${outcome ?: "ok"}; stored tours ${AppSessionManager(host).tours.map { it.tour_id }}")

        println("\n== 1. Tutorial guide, tour 101")
        // openTutorial throws if the stored tours hold no tour 101, so this relies on the sign-in
        // above having stored the list.
        val guide = host.openTutorial("101")
        waitUntil { guide.view != null }
        // Passing the dialog's window decor view also writes a PNG; step 3 passes null and gets
        // only the printout.
        show("step 1", guide.requireView(), guide.dialog?.window?.decorView)
        guide.requireView().findViewById<View>(R.id.btTutorialNext).performClick()
        // Waits for the spinner to be gone before printing step 2.
        waitUntil { guide.requireView().findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        show("step 2", guide.requireView(), guide.dialog?.window?.decorView)
        guide.requireView().findViewById<View>(R.id.btTutorialNext).performClick()
        show("step 3", guide.requireView(), null)
        println("  video player bound: ${guide.requireView().findViewById<PlayerView>(R.id.exo_videoTutorial_view).player != null}")
        guide.requireView().findViewById<View>(R.id.btTutorialNext).performClick()
        // The last Next tap closes the guide; the wait ends when the dialog is either released or
        // no longer showing.
        waitUntil { guide.dialog == null || !guide.dialog!!.isShowing }
        println("  step 4 (pdf): toast '${ShadowToast.getTextOfLatestToast()}', dialog dismissed")

        println("\n== 2. Smart tips, brought back as the guide closed")
        // Moves Robolectric's clock on by four seconds, so main-thread work posted with a delay of
        // up to that runs, then waits for view 2021 to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitUntil { host.findViewById<View>(2021) != null }
        showTips(host)
        snapshot("smart_tips", host.window.decorView)
        // Taps the icon with id 2012 and reprints the icons and tooltips; showTips finds each
        // tooltip by the tag tooltipTitle_ plus the id.
        host.findViewById<View>(2012).performClick()
        println("  tapped the icon of 2012:")
        showTips(host)
        // A second tap on the same icon; the printout reports whether a view tagged
        // tooltipTitle_2012 is still in the content view.
        host.findViewById<View>(2012).performClick()
        println("  tapped it again: tooltip 2012 shown = ${host.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("tooltipTitle_2012") != null}")
        IPSDKPlayerTooltipUtils.create().hideTourSteps(host)
        println("  after hideTourSteps:")
        showTips(host)

        println("\n== 3. Overlay notifications")
        // Up to three rounds, stopping at the first round in which showNotifications returns
        // false; when it does, the wait below ends at once without a dialog.
        for (round in 1..3) {
            val shown = host.showNotifications()
            waitUntil { !shown || ShadowDialog.getLatestDialog()?.isShowing == true }
            println("  round $round: showNotifications() = $shown")
            if (!shown) break
            val list = ShadowDialog.getLatestDialog().window!!.decorView
            // Only round 1 writes a PNG; later rounds just print and then dismiss the dialog.
            show("notification dialog", list, if (round == 1) list else null)
            if (round == 1) {
                // The click goes to the title's parent view, not to the title itself.
                list.findViewById<View>(R.id.tv_notification_preview_guide_title).let { (it.parent as View).performClick() }
                // The guide opened from a notification is looked up by its class name as the
                // fragment tag, unlike openTutorial, which uses "tutorial".
                val tag = IPSDKTutorialDialog::class.java.name
                waitUntil { host.supportFragmentManager.findFragmentByTag(tag) != null }
                val opened = host.supportFragmentManager.findFragmentByTag(tag) as IPSDKTutorialDialog
                waitUntil { opened.view?.findViewById<TextView>(R.id.tvStepCount)?.text?.isNotEmpty() == true }
                show("tapped 'What's new': its guide", opened.requireView(), null)
                opened.requireView().findViewById<View>(R.id.iv_TutorialClose).performClick()
            } else ShadowDialog.getLatestDialog().dismiss()
            // Runs pending main-thread work, so the dismissed dialog is gone before the next round
            // reads ShadowDialog.getLatestDialog.
            shadowOf(Looper.getMainLooper()).idle()
        }

        println("\n== 5. Step slideshow page, tour 101 step 1")
        // First step of the stored tour 101; its audio URL is the step's audio with the user's CDN
        // signature appended.
        val step = AppSessionManager(host).tours.first { it.tour_id == "101" }.steps[0]
        val audio = step.step_audio + AppSessionManager(host).user.cdnSignature
        // Robolectric's MediaPlayer plays only sources it is told about: this one lasts half a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(500, 0))
        val page = host.openSlideshowPage(step)
        // Read right after opening, before any wait, to show the spinner while the image is still
        // loading.
        println("  spinner visible before the image: ${page.requireView().findViewById<View>(R.id.progress_bar).visibility == View.VISIBLE}")
        waitUntil { page.requireView().findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        show("page", page.requireView(), host.window.decorView)
        // audioPlayer runs pending main-thread work first, so a start queued once the 500 ms
        // source is prepared has happened before isPlaying is read.
        println("  audio playing while visible: ${audioPlayer(host).isPlaying}")
        // Clears the hint as a pager does when a page leaves the screen; the next line reports
        // whether playback stopped.
        page.userVisibleHint = false
        println("  audio playing once hidden: ${audioPlayer(host).isPlaying}")
        // openSlideshowPage added the page to the back stack, so popping it removes the page from
        // the container.
        host.supportFragmentManager.popBackStackImmediate()

        println("\n== 6. Video in a PlayerView")
        val playerView = PlayerView(host)
        val player = ExoPlayerHelper.createPlayer(host, playerView)
        // === checks that the PlayerView holds the very player that createPlayer returned.
        println("  createPlayer: bound ${playerView.player === player}, resize mode ${playerView.resizeMode}")
        val states = mutableListOf<String>()
        // Plays the same signed audio URL through ExoPlayer; the listener records each state it
        // hears, in order.
        ExoPlayerHelper.prepareMedia(Uri.parse(step.step_audio + AppSessionManager(host).user.cdnSignature), host, player!!,
            object : PlayerStateListener {
                override fun onBuffering() { states += "buffering" }
                override fun onReady() { states += "ready" }
                override fun onEnded() { states += "ended" }
                override fun onIdle() { states += "idle" }
            })
        // ExoPlayer's playback thread runs on Robolectric's clock, which moves only as the main looper is run for a time.
        for (tick in 1..60) if ("ready" !in states) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { Thread.sleep(20) }
        // The loop above allows up to 60 ticks of 50 ms, three seconds of Robolectric time, and
        // stops advancing once "ready" has been heard.
        println("  states heard: $states, playWhenReady ${player.playWhenReady}")
        // Released so its playback thread stops before the next section.
        player.release()

        println("\n== 7. Guide analytics: searches")
        val events = LogGuideEvent(host)
        // Four searches: two identical "start" searches, a blank keyword of two spaces and a
        // clicked "help", all with the same "2" and "search-box" arguments.
        listOf("start" to false, "start" to false, "  " to false, "help" to true).forEach { (keyword, clicked) ->
            events.collectSearchEvent(keyword, "2", clicked, "search-box")
        }
        events.pushSearchInsights()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A condition that never holds makes waitUntil run the main looper for about two seconds
        // and then throw "Timed out"; runCatching drops that, leaving time for the pushed
        // insights' replies and logs.
        runCatching { waitUntil(2000) { false } }

        // The profile runs last because confirming logout finishes the host activity.
        println("\n== 4. Profile screen")
        host.openProfile()
        // openProfile runs its transaction at once, so the last fragment is the profile page just
        // added.
        val profile = host.supportFragmentManager.fragments.last().requireView()
        waitUntil { profile.findViewById<View>(R.id.logo_progressbar).visibility == View.GONE }
        show("profile", profile, host.window.decorView)
        profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        // The logout label opens a confirmation dialog; the cast to AppCompat's AlertDialog gives
        // access to getButton.
        val question = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("  logout asks: '${question.findViewById<TextView>(android.R.id.message)?.text}'")
        // Cancel comes first, to show that it leaves the label enabled; the positive button below
        // starts the logout.
        question.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("  cancel: logout label enabled ${profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).isEnabled}")
        profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Printed right after OK and before the server answers: the controls' enabled state and
        // the spinner.
        println("  OK: controls enabled ${profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).isEnabled}, " +
                "spinner ${profile.findViewById<View>(R.id.progress_bar).visibility == View.VISIBLE}")
        // Waits for the activity to be finishing once the logout reply has arrived.
        waitUntil { host.isFinishing }
        // nextStartedActivity names the activity started as the host went away, or gives null if
        // none was.
        println("  after the server's answer: activity restarted ${shadowOf(host).nextStartedActivity?.component?.className}, " +
                "player mode ${AppSessionManager(host).isPlayerModeActive()}")

        // A fresh activity, since the previous one is finishing.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        outcome = "pending"
        // Same pending/null handling as the first sign-in.
        host.signInAsGuest("acme-key", "acme-secret") { outcome = it }
        waitUntil { outcome != "pending" }
        host.openProfile()
        println("  guest (${outcome ?: "signed in"}):")
        show("guest profile", host.supportFragmentManager.fragments.last().requireView(), null)
    }

    /**
     * Reads MediaPlayerManager's private field named player by reflection, so renaming that field
     * breaks this helper; getInstance returns the same manager the slideshow used.
     */
    private fun audioPlayer(host: HostActivity): MediaPlayer {
        shadowOf(Looper.getMainLooper()).idle()
        return MediaPlayerManager::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(MediaPlayerManager.getInstance(host)) as MediaPlayer
    }

    /**
     * Idles first so pending posts have run, then prints each id's icon position and, when
     * present, the title and position of the tooltip tagged tooltipTitle_ plus that id.
     */
    private fun showTips(host: HostActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        for (id in listOf(2011, 2012, 2013, 2014, 2021)) {
            val icon = content.findViewById<View>(id)
            val tip = content.findViewWithTag<ViewGroup>("tooltipTitle_$id")
            println("  step $id: " + (icon?.let { "icon at (${it.x.toInt()}, ${it.y.toInt()})" } ?: "no icon") +
                    (tip?.let { ", tooltip '${it.findViewById<TextView>(R.id.tvSmartTipTitle).text}' at (${it.x.toInt()}, ${it.y.toInt()})" } ?: ""))
        }
    }

    /** Prints the texts shown and which views with ids are visible; writes a PNG of the window when given. */
    private fun show(name: String, root: View, window: View?) {
        println("  $name:")
        fun walk(view: View) {
            // A view that isn't visible ends that branch, so its children are never visited. It is
            // printed only when it has an id, by resource name, or as #id when the id is not a
            // resource, such as one from View.generateViewId.
            if (view.visibility != View.VISIBLE) {
                if (view.id > 0) println("    hidden: ${runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("#${view.id}")}")
                return
            }
            // Prints each non-empty TextView's text, Buttons included, since Button extends
            // TextView.
            if (view is TextView && view.text.isNotEmpty()) println("    text: '${view.text}'")
            if (view is ImageView && view.id > 0) println("    image ${view.resources.getResourceEntryName(view.id)}: ${if (view.drawable != null) "shown" else "empty"}")
            // Children are walked in index order, so the printout follows the layout's order.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        window?.let { snapshot(name, it) }
    }

    private fun snapshot(name: String, view: View) {
        // A view not yet laid out has width 0, and Bitmap.createBitmap rejects a zero size, so
        // nothing is written.
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Each run of non-word characters becomes one underscore, so "tapped 'What's new': its
        // guide" becomes tapped_What_s_new_its_guide.png under target/example, which is made if
        // missing.
        val file = File("target/example/${name.replace(Regex("\\W+"), "_")}.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("    picture: $file")
    }
}

/** Android creates the manifest's providers as the app starts; Robolectric only when asked (robolectric#8461). */
fun startLibraryProvider() {
    // Registers the provider under the authority org.zenvenix.player.state, so lookups by that
    // authority reach it.
    Robolectric.setupContentProvider(PlayerStateProvider::class.java, "org.zenvenix.player.state")
}

/** Runs the main looper until the condition holds: server replies and loaded images arrive through it. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, not Robolectric time: 10 000 ms by default.
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any idling, so one that is already true returns at once.
    while (!condition()) {
        // check throws IllegalStateException with "Timed out" once the deadline has passed.
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // A short real sleep lets background threads, such as network calls or image loads, finish
        // and post to the main looper.
        Thread.sleep(10)
    }
}
