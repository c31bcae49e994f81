/*
 * Robolectric tests of media playback. A slideshow page loads a step's screen and plays its audio
 * through the MediaPlayerManager singleton. ExoPlayerHelper binds a player to a PlayerView and
 * reports its states, and PlayerStateForwarder maps player states onto PlayerStateListener calls.
 */
package org.zenvenix.player

import GarroNia.OPEN_BRACE.ExoPlayerHelper
import GarroNia.OPEN_BRACE.MediaPlayerManager
import GarroNia.OPEN_BRACE.PlayerStateForwarder
import GarroNia.OPEN_BRACE.PlayerStateListener

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.zenvenix.example.waitUntil
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class SlideshowAndVideoTest {

    /**
     * Records each listener callback by name, in order.
     */
    private class Heard : PlayerStateListener {
        val states = mutableListOf<String>()
        override fun onBuffering() { states += "buffering" }
        override fun onReady() { states += "ready" }
        override fun onEnded() { states += "ended" }
        override fun onIdle() { states += "idle" }
    }

    @Test
    fun slideshowPageShowsTheScreenAndPlaysItsAudioWhileVisible() {
        val host = signedInHost()
        val step = AppSessionManager(host).tours.first { it.tour_id == "101" }.steps[0]
        val audio = step.step_audio + AppSessionManager(host).user.cdnSignature
        // The registered source is the exact signed URL the page asks for; MediaInfo(500, 0) gives
        // a 500 ms track that is ready with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(500, 0))
        val page = host.openSlideshowPage(step)
        // Reads the manager's private player field by reflection to see whether audio is playing.
        val player = MediaPlayerManager::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(MediaPlayerManager.getInstance(host)) as MediaPlayer
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.progress_bar).visibility)
        // The progress bar hides once the screen image is loaded.
        waitUntil { page.requireView().findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertNotNull(page.requireView().findViewById<ImageView>(R.id.iv_image_slideshow).drawable)
        idleFor(10)
        assertTrue(player.isPlaying)
        // Hiding the page stops its audio.
        page.userVisibleHint = false
        assertFalse(player.isPlaying)
    }

    @Test
    fun videoIsBoundToThePlayerViewAndItsStatesHeard() {
        val host = signedInHost()
        val view = PlayerView(host)
        // createPlayer binds the new player to the view and fits the video inside it.
        val player = ExoPlayerHelper.createPlayer(host, view)!!
        assertSame(player, view.player)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
        val heard = Heard()
        val step = AppSessionManager(host).tours.first { it.tour_id == "101" }.steps[2]
        ExoPlayerHelper.prepareMedia(Uri.parse(step.step_video_url + AppSessionManager(host).user.cdnSignature), host, player, heard)
        // ExoPlayer's thread runs on Robolectric's clock, which moves as the main looper runs for a time.
        waitUntil { idleFor(50); "ready" in heard.states }
        // Preparing reaches ready without starting playback.
        assertFalse(player.playWhenReady)
        // Releasing frees the player and its thread.
        player.release()
    }

    @Test
    fun forwarderMapsEveryStateAndTheUnknownAsEnded() {
        val heard = Heard()
        val forwarder = PlayerStateForwarder(heard)
        // 99 stands for a state ExoPlayer does not define; it is reported as ended.
        listOf(Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED, 99)
            .forEach { forwarder.onPlayerStateChanged(true, it) }
        assertEquals(listOf("idle", "buffering", "ready", "ended", "ended"), heard.states)
    }
}
