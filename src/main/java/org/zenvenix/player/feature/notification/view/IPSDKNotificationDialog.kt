/*
 * Builds a scrolling vertical list with one clickable view per tour given to setTours. Each view's
 * click dismisses this dialog and opens a tutorial dialog for that tour. Each tour also has its
 * display recorded in AppSessionManager as its view is built. Dismissal clears isShowing.
 */
package org.zenvenix.player.feature.notification.view

import GarroNia.OPEN_BRACE.TourNotificationHelper

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson

import org.zenvenix.player.R
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager

/**
 * Lists the overlay tours it is given, each in the view TourNotificationHelper makes for one; a tap
 * opens that tour's guide. Every tour shown counts one display in the session's notification
 * statuses, which the frequency rule reads.
 */
class IPSDKNotificationDialog : DialogFragment() {
    private var tours: List<Tour> = emptyList()

    companion object {
        /** True from the moment the dialog is shown until it is dismissed. */
        var isShowing = false
    }

    /**
     * onCreateView reads this list when it builds the view, so set it before the dialog is shown.
     */
    fun setTours(tours: List<Tour>) {
        this.tours = tours
    }

    override fun getTheme(): Int = R.style.PlayerFullScreenFragmentDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val sessionManager = AppSessionManager(requireContext())
        for (tour in tours) {
            val view = TourNotificationHelper.createNotificationView(requireActivity(), tour)
            view.setOnClickListener { openTour(tour) }
            list.addView(view)
            // Recorded as each view is built, not when it is tapped.
            recordDisplay(sessionManager, tour)
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    private fun recordDisplay(sessionManager: AppSessionManager, tour: Tour) {
        val statuses = sessionManager.notificationStatuses
        // A tour with no status yet gives optString "", which Gson parses to null, so it starts
        // from a fresh status and its count goes from 0 to 1.
        val status = Gson().fromJson(statuses.optString(tour.tour_id), NotificationStatus::class.java) ?: NotificationStatus()
        status.notificationDisplayCount++
        status.notificationStatus = "shown"
        // Each status is stored as JSON text inside the object, which is the form optString reads
        // back.
        statuses.put(tour.tour_id, Gson().toJson(status))
        sessionManager.setNotificationStatuses(statuses)
    }

    private fun openTour(tour: Tour) {
        // Read before dismiss(), because parentFragmentManager throws once the fragment is no
        // longer attached.
        val fragmentManager = parentFragmentManager
        dismiss()
        IPSDKTutorialDialog().apply { setTour(tour) }.show(fragmentManager, IPSDKTutorialDialog::class.java.name)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShowing = false
    }
}
