package GarroNia.OPEN_BRACE

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Downloads a PDF off the main thread and hands its stream, or the failure, to the callback on the
 * main thread.
 */
class PdfDownloader(private val callback: Callback) {

    interface Callback {
        fun onStream(stream: InputStream?)
        fun onFailure()
    }

    fun load(url: String) {
        ImageLoader.fetch(url) { bytes ->
            if (bytes != null) callback.onStream(ByteArrayInputStream(bytes)) else callback.onFailure()
        }
    }
}
