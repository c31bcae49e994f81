/*
 * Passes ExoPlayer's playback state changes to the four PlayerStateListener callbacks and ignores
 * playWhenReady.
 */
package GarroNia.OPEN_BRACE

import com.google.android.exoplayer2.Player

class PlayerStateForwarder(private val listener: PlayerStateListener) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> listener.onIdle()
            Player.STATE_BUFFERING -> listener.onBuffering()
            Player.STATE_READY -> listener.onReady()
            Player.STATE_ENDED -> listener.onEnded()
            else -> listener.onEnded()
        }
    }
}
