package org.zenvenix.player

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorialGuideTest {

    @Test
    fun showsTheFirstOfTwoTextSteps() {
        val host = signedInHost()
        val dialog = host.openTutorial("102")
        waitUntil { dialog.view != null }
        val view = dialog.requireView()
        assertEquals("Step :  1/2", view.findViewById<TextView>(R.id.tvStepCount).text.toString())
        assertEquals("First, press Start.", view.findViewById<TextView>(R.id.tv_Tutorial_preview_guide_title).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btTutorialNext).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btTutorialPrevious).visibility)
    }
}
