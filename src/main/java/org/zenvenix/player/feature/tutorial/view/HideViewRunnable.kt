/*
 * Runnable that sets the given view to GONE when a handler runs it.
 */
package org.zenvenix.player.feature.tutorial.view

import android.view.View

class HideViewRunnable(val view: View): Runnable {
    override fun run() {
        view.visibility = View.GONE
    }
}
