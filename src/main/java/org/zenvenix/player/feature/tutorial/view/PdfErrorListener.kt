/*
 * Reports a PDF render error by toasting, dismissing the tutorial dialog and hiding progress.
 */
package org.zenvenix.player.feature.tutorial.view

import com.github.barteksc.pdfviewer.listener.OnErrorListener

class PdfErrorListener(val callback: PdfStreamCallback) : OnErrorListener {
    override fun onError(t: Throwable?) {
        callback.dialog.showLoadError()
        callback.dialog.hideProgress()
    }
}
