/*
 * Renders a downloaded PDF stream into the dialog's wvTutorialView and sends outcomes back to the
 * dialog. Render errors go to PdfErrorListener and completion to PdfLoadListener; both reach the
 * dialog through this callback's dialog field.
 */
package org.zenvenix.player.feature.tutorial.view

import GarroNia.OPEN_BRACE.PdfDownloader

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy

import java.io.InputStream

import org.zenvenix.player.R

class PdfStreamCallback(val dialog: IPSDKTutorialDialog): PdfDownloader.Callback {
    override fun onStream(stream: InputStream?) {
        // A null stream is ignored, leaving the progress bar as loadPdf left it.
        if (stream != null) {
            dialog.requireView().findViewById<PDFView>(R.id.wvTutorialView)
                .fromStream(stream)
                .spacing(dialog.spacing)
                .pageFitPolicy(FitPolicy.BOTH)
                .scrollHandle(DefaultScrollHandle(dialog.requireActivity()))
                .onError(PdfErrorListener(this))
                .onLoad(PdfLoadListener(this))
                .load()
        }
    }

    /**
     * A failed download hides progress, then showLoadError toasts and dismisses the dialog.
     */
    override fun onFailure() {
        dialog.hideProgress()
        dialog.showLoadError()
    }
}
