/*
 * Hides the tutorial dialog's progress bar once the PDF finishes loading, whatever its page count.
 */
package org.zenvenix.player.feature.tutorial.view

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

class PdfLoadListener(val callback: PdfStreamCallback) : OnLoadCompleteListener {
    override fun loadComplete(nbPages: Int) {
        callback.dialog.hideProgress()
    }
}
