/*
 * Runnable that makes the given view visible; the tutorial dialog posts it delayed.
 */
package org.zenvenix.player.feature.tutorial.view

import android.view.View

class ShowViewRunnable(val view: View): Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
    }
}
