package org.zenvenix.player.feature

import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog

/**
 * What the library has running.
 */
object PlayerService {
    object tutorialGuide {
        /** True while a tutorial guide dialog is open. */
        fun isRunning() = IPSDKTutorialDialog.isDialogOpen()
    }
}
