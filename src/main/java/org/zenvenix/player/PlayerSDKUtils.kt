package org.zenvenix.player

import android.app.Activity

import org.zenvenix.player.feature.tooltip.IPSDKPlayerTooltipUtils

/**
 * The library's entry for what it shows over the host's screens.
 */
object PlayerSDKUtils {
    fun getInstance() = this

    /** Shows the smart tips of the activity's tours. */
    fun showTooltip(activity: Activity) {
        IPSDKPlayerTooltipUtils.create().showToursOnLaunch(activity)
    }
}
