/*
 * Creates an ExoPlayer bound to a PlayerView and loads a media URI into it paused, passing
 * playback state changes to a PlayerStateListener. Call createPlayer first, since prepareMedia
 * needs its player. Both methods catch every exception and only log it when CommonUtil.CAN_LOG is
 * set.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import org.zenvenix.player.R
import org.zenvenix.player.util.CommonUtil

import timber.log.Timber

object ExoPlayerHelper {

    fun createPlayer(context: Context, playerView: PlayerView): SimpleExoPlayer? {
        var player: SimpleExoPlayer? = null
        try {
            player = ExoPlayerFactory.newSimpleInstance(context)
            // Fit mode scales the video to fit inside the view, keeping its aspect ratio.
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.player = player
        } catch (e: Exception) {
            if (CommonUtil.CAN_LOG) {
                Timber.e("exception caught during player init %s", e.message)
            }
        }
        // Null only if newSimpleInstance threw; a failure while setting up the view still returns
        // the created player.
        return player
    }

    fun prepareMedia(mUri: Uri, context: Context, player: SimpleExoPlayer, listener: PlayerStateListener) {
        try {
            val dataSourceFactory = DefaultDataSourceFactory(context, context.getString(R.string.app_name))
            val videoSource: ExtractorMediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(mUri)
            player.prepare(videoSource)
            // The player is prepared but stays paused until playWhenReady is set to true.
            player.playWhenReady = false
            // Each call adds a new forwarder, so calling this twice on one player notifies the
            // listener twice per state change.
            player.addListener(PlayerStateForwarder(listener))
        } catch (e: Exception) {
            if (CommonUtil.CAN_LOG) {
                Timber.e("Exception caught in buildMediaSource %s", e.message)
            }
        }
    }
}
