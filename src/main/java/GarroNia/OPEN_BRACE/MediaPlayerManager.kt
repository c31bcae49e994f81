/*
 * play resets the shared player, sets the source and prepares it in the background, and the
 * prepared listener starts playback. Failures are only logged, and stop resets the player.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.media.MediaPlayer

import timber.log.Timber

/**
 * The one MediaPlayer that plays a step's audio; a new play stops the last.
 */
class MediaPlayerManager private constructor() {
    private val player = MediaPlayer()

    fun play(url: String) {
        try {
            // reset first puts the player in its idle state, where setDataSource is allowed
            // whatever state it was left in.
            player.reset()
            player.setDataSource(url)
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } catch (e: Exception) {
            Timber.e("Could not play %s: %s", url, e.message)
        }
    }

    fun stop() {
        player.reset()
    }

    companion object {
        private var instance: MediaPlayerManager? = null

        /**
         * Created on the first call and reused after that, so all callers share one player.
         */
        fun getInstance(context: Context): MediaPlayerManager =
            instance ?: MediaPlayerManager().also { instance = it }
    }
}
