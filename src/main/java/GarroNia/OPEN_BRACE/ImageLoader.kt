package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import java.net.URL
import java.util.concurrent.Executors

import timber.log.Timber

/**
 * Loads images off the main thread, then sets them on their views on the main thread.
 */
object ImageLoader {
    val instance get() = this
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    interface ImageLoadListener {
        fun onImageLoaded(bitmap: Bitmap)
    }

    fun load(context: Context, url: String, imageView: ImageView, listener: ImageLoadListener) {
        load(url, imageView, listener)
    }

    /** The placeholder shows until the image has loaded, and stays if it can't be. */
    fun load(context: Context, url: String, imageView: ImageView, placeholderRes: Int) {
        imageView.setImageResource(placeholderRes)
        load(url, imageView, null)
    }

    fun load(context: Context, path: String, imageView: ImageView) {
        load(path, imageView, null)
    }

    private fun load(url: String, imageView: ImageView, listener: ImageLoadListener?) {
        fetch(url) { bytes ->
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { bitmap ->
                imageView.setImageBitmap(bitmap)
                listener?.onImageLoaded(bitmap)
            }
        }
    }

    /**
     * Reads the URL off the main thread and hands its bytes, or null when it can't be read, to done
     * on the main thread.
     */
    internal fun fetch(url: String, done: (ByteArray?) -> Unit) {
        executor.execute {
            val bytes = try {
                URL(url).readBytes()
            } catch (e: Exception) {
                Timber.e("Could not load %s: %s", url, e.message)
                null
            }
            Handler(Looper.getMainLooper()).post { done(bytes) }
        }
    }
}
