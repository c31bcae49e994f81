/*
 * Shows smart-tip tours on the current activity. The public entry points pick stored tours whose
 * URL matches the activity's class name and package and whose type contains "smartTip". Each
 * step's settings are parsed into event data, an icon is placed beside the step's visible target
 * view, and a tooltip bubble is anchored to that icon. Tours without steps have their steps
 * fetched and saved back into the session, then shown. Icons are keyed by the step id used as a
 * view id and bubbles by a "tooltipTitle_" tag, so icons can be replaced or hidden later; showTour
 * sets the context and container the later calls read.
 */
package org.zenvenix.player.feature.tooltip

import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.NetworkChecker
import GarroNia.OPEN_BRACE.RestfulService
import GarroNia.OPEN_BRACE.TourPostCallback
import GarroNia.OPEN_BRACE.TooltipHost

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.google.gson.Gson

import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.EventData
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.popuptooltip.IPSDKSmartTipView

class IPSDKPlayerTooltipUtils {
    companion object Factory {
        /**
         * Each instance built here gets its own helper and its own lateinit state.
         */
        fun create() = IPSDKPlayerTooltipUtils()
    }

    /**
     * Supplies the current activity, its root layout, target-view lookup, on-screen checks and
     * view rectangles for every placement step.
     */
    private val helper = TooltipHost()
    /**
     * Assigned only in showTour; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tour: Tour
    // Icon size in dp
    private var iconSize = 40
    /**
     * Root layout captured in showTour where existing icons and bubbles are looked up; while it is
     * null, the safe calls on it skip icon removal and bubble display.
     */
    private var tooltipContainer: ViewGroup? = null
    /**
     * Set from the current activity in showTour; createIconView, applyTooltipLayout and the icon
     * click handler read it, so they fail if reached before any showTour.
     */
    private lateinit var context: Context

    private fun showTour(tour: Tour) {
        this.tour = tour
        // Nothing happens when the helper has no current activity, and context and container then
        // keep their previous values.
        helper.getCurrentActivity()?.let { activity ->
            context = activity
            tooltipContainer = helper.getRootLayout()
            // Steps already on the stored tour are shown at once; a null list starts a network
            // fetch whose callback shows the steps later.
            if (this.tour.steps != null) {
                for (step in this.tour.steps) {
                    showStep(step)
                }
            } else {
                fetchTourSteps(this.context, this.tour.tour_id)
            }
        }
    }

    private fun showStep(tourSteps: TourSteps) {
        val eventData = buildEventData(tourSteps)

        // A target is only searched for when a current activity exists, and an icon is added only
        // if the found view is visible on screen.
        val targetView = helper.getCurrentActivity()?.let { helper.findTargetView(it, helper.getRootLayout(), eventData) }
        targetView?.takeIf { helper.isVisibleOnScreen(it) }?.let { view ->
            attachStepView(view, eventData)
        }
        // Adds a further global layout listener on the root at every step; it fires on the first
        // layout and on visibility changes, recording the root's visibility in its tag.
        helper.getRootLayout()?.let { viewGroup ->
            addLayoutListener(viewGroup) {}
        }

    }

    private fun buildEventData(tourSteps: TourSteps?): EventData {
        val gson = Gson()
        // Values from the step override same-named fields parsed from the step_settings JSON.
        return gson.fromJson(tourSteps?.step_settings, EventData::class.java).apply {
            stepTitle = tourSteps?.step_title
            tour_id = tourSteps?.tour_id
            application_id = tourSteps?.application_id
            step_id = tourSteps?.step_id
            step_order = tourSteps?.step_order
            stepDescription = tourSteps?.step_description
        }
    }


    private fun attachStepView(view: View, eventData: EventData) {
        showSmartTip(eventData, view)
    }

    /**
     * The view's tag holds the last seen visibility, so it must be an Int or null or the cast
     * throws. Example: tag null, visibility VISIBLE (0), so the tag becomes 0 and the callback
     * runs; a later pass still at 0 is skipped; a change to GONE (8) runs it again.
     */
    private fun addLayoutListener(view: View, callback: (View) -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val currentVisibility = view.visibility
                val previousVisibility = view.tag as Int?

                if (previousVisibility == null || previousVisibility != currentVisibility) {
                    view.tag = view.visibility
                    callback(view)
                }
            }
        })
    }
    private fun showSmartTip(eventData: EventData, view: View) {
        // The bubble text comes from the guidance message in the event data, and dismissing it
        // triggers no further action.
        this.createTooltipView(helper.getCurrentActivity(), eventData, eventData.stepDescription, view, helper.getRootLayout(), object :
            IPSDKSmartTipView.OnDismissListener {
            override fun onDismiss() {
            }

        })
    }

    /**
     * Inflates the bubble content, puts one icon per step into the layout and wires it to log
     * analytics and toggle the bubble on tap; it returns true in every case.
     */
    private fun createTooltipView(
        context: Context,
        eventData: EventData?,
        stepDescription: String?,
        targetView: View,
        viewGroup: ViewGroup?,
        listener: IPSDKSmartTipView.OnDismissListener
    ): Boolean {
        val tooltipView = LayoutInflater.from(context)
            .inflate(R.layout.ipsdk_smarttip_view, null)
        val tvStepTitle = tooltipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
        val stepDesc = eventData?.smartTipInfo?.getGuidanceMessage()
        tvStepTitle.text = stepDesc

        eventData?.let {
            // The step id string is converted to an Int view id; a non-numeric id throws
            // NumberFormatException. Removing any old icon first keeps one icon per step when a
            // step is shown again.
            val existingIcon = tooltipContainer?.findViewById<View>(it.step_id.toInt())
            if (existingIcon != null) {
                tooltipContainer?.removeView(existingIcon)
            }

            val iconView = createIconView(
                it.smartTipInfo.getSmartTipIcon(),
                it.smartTipInfo.getSmartTipIconPosition(),
                targetView,
                tooltipContainer
            )

            viewGroup?.addView(iconView)

            // This id is what both the removal above and hideStepView look the icon up by.
            iconView.id = it.step_id.toInt()

            // The click handler reads the step's data back from this tag rather than from the
            // captured value.
            iconView.tag = it
            iconView.translationZ = targetView.translationZ

            if (it.smartTipInfo.getSmartTipDisplayOn() ==  "on_screen_load") {
                // For "on_screen_load" the bubble opens without a tap, posted 10 ms later on the
                // main thread once the icon has been added.
                Handler(Looper.getMainLooper()).postDelayed({
                    tooltipContainer?.let { container ->
                        val position =
                            smartTipPositionToIndex(it.smartTipInfo.getSmartTipTitlePosition())
                        applyTooltipLayout(iconView, position, tooltipView, container, it.step_id)
                    }

                }, 10)

            }
            // Each tap logs a guidance event and an analytics call for the step's tour and
            // application, then toggles the bubble.
            iconView.setOnClickListener {
                    val logGuideEvent = LogGuideEvent(this.context)
                    logGuideEvent.addTooltipEvent(
                        (iconView.tag as EventData).step_id,
                        LogGuideEvent.EVENT_GUIDANCE,
                        "https://google.com"
                    )

                    logGuideEvent.callAnalyticsAPI(
                        1,
                        (iconView.tag as EventData).tour_id,
                        (iconView.tag as EventData).application_id,
                        "mi_tooltip_shown"
                    )

                    // Finds the bubble by the same tag applyTooltipLayout assigns; if found it is
                    // dismissed, otherwise a new bubble is built.
                    val smartTipView =
                        tooltipContainer?.findViewWithTag<View>("tooltipTitle_" + (iconView.tag as EventData).step_id)
                                as IPSDKSmartTipView?

                    if (smartTipView != null) {
                        smartTipView.dismiss()
                    } else {
                        tooltipContainer?.let { container ->
                            val position =
                                smartTipPositionToIndex((iconView.tag as EventData).smartTipInfo.getSmartTipTitlePosition())
                            applyTooltipLayout(iconView, position, tooltipView, container, (iconView.tag as EventData).step_id)
                        }
                    }

            }
        }
        return true
    }

    /**
     * Maps a title position to the index the builder and applyTooltipLayout use: "right" gives 2,
     * "left" gives 0, and "top" or any unknown text gives 1.
     */
    private fun smartTipPositionToIndex(titlePosition: String): Int {
        return when (titlePosition) {
            "left" -> 0
            "top" -> 1
            "right" -> 2
            "bottom" -> 3
            else -> 1
        }
    }

    private fun applyTooltipLayout(
        iconView: View,
        position: Int,
        tooltipView: View,
        viewGroup: ViewGroup,
        stepId:String
    ) {
        // Non-modal bubble with an arrow, no animation, dismissed by tapping it or touching
        // outside.
        val tooltip = IPSDKSmartTipView.Builder(context).setAnchorView(iconView, position)
            .setContentView(tooltipView)
            .setParentView(viewGroup)
            .setModal(false)
            .setDismissOnClick(true)
            .setArrowEnabled(true)
            .setAnimated(false)
            .setDismissOnTouchOutside(true)
            .setTipConfig(IPSDKSmartTipView.TipConfig(35, 30, -1))
            .build()
        // Lets the icon click handler and hideStepView find this bubble again.
        tooltip.tag = "tooltipTitle_" + stepId

        // Icon and container bounds are read now; the bubble's own bounds are read 500 ms later,
        // once it has been laid out.
        val iconRect = helper.getViewRect(iconView)
        val containerRect = helper.getViewRect(viewGroup)

        Handler(Looper.getMainLooper()).postDelayed({

            val tooltipRect = helper.getViewRect(tooltipView)

            if (position == 2) {
                // When a right-side bubble overruns the container, its width shrinks to the space
                // right of the icon minus 70 px. Example: container right 1080, icon right 900
                // gives width 110.
                if (tooltipRect.right > containerRect.right) {
                    val layoutParams = LinearLayout.LayoutParams(
                        containerRect.right - iconRect.right - 70,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tooltipView.layoutParams = layoutParams
                } else {
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tooltipView.layoutParams = layoutParams
                }
            } else if (position == 0) {
                // A left-side bubble past the container's left edge gets the space left of the
                // icon minus 70 px. Example: icon left 300, container left 0 gives 230.
                if (tooltipRect.left < containerRect.left) {
                    val layoutParams = LinearLayout.LayoutParams(
                        iconRect.left - containerRect.left - 70,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tooltipView.layoutParams = layoutParams
                } else {
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tooltipView.layoutParams = layoutParams
                }
            } else {
                // Top and bottom bubbles always wrap their content with no clamping.
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tooltipView.layoutParams = layoutParams
            }
        }, 500)
    }

    /**
     * Builds a square icon of iconSize dp and positions it against the target's rectangle; a
     * position other than the four named leaves x and y unset.
     */
    private fun createIconView(icon: String, position: String, targetView: View, viewGroup: ViewGroup?): ImageView {
        val targetRect = helper.getViewRect(targetView)

        val iconView = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(CommonUtil.dpToPx(context, iconSize), CommonUtil.dpToPx(context, iconSize))
        iconView.layoutParams = layoutParams

        ImageLoader.instance.load(context, CommonUtil.resolveIconPath(context, icon), iconView)

        val x = targetRect.left.toFloat()
        val y = targetRect.top.toFloat()

        when (position) {
            "left" -> {
                iconView.x = x - (CommonUtil.dpToPx(context, iconSize))
                // Example at density 2: iconSize 40 dp is 80 px; target top 200, height 80 gives y
                // 200 + 40 - 40 = 200, vertically centred; height uses integer division.
                iconView.y = y + targetRect.height() / 2 - CommonUtil.dpToPx(context, iconSize / 2)

            }

            "top" -> {
                iconView.x = x + targetRect.width() / 2 - CommonUtil.dpToPx(context, iconSize / 2)
                iconView.y = y - CommonUtil.dpToPx(context, iconSize)

            }

            "right" -> {
                // Right placement puts the icon's left edge on the target's right edge; for target
                // left 100 and width 300, x is 400.
                iconView.x = x + targetRect.width()
                iconView.y = y + targetRect.height() / 2 - CommonUtil.dpToPx(context, iconSize / 2)

            }

            "bottom" -> {
                iconView.x = x + targetRect.width() / 2 - CommonUtil.dpToPx(context, iconSize / 2)
                iconView.y = y + targetRect.height()
            }
        }

        return iconView
    }

    /**
     * Does nothing when there is no network connection. Otherwise the session user's access token
     * is set on the service before the repository fetch starts.
     */
    private fun fetchTourSteps(context: Context, tourId: String) {
        val appSessionManager = AppSessionManager(context)

        // Check for network connectivity
        if (NetworkChecker.isConnected(context)) {
            val service = RestfulService.getInstance(context)
            val user = appSessionManager.user

            // Set the access token for the service
            service.setAccessToken(user.getAccesstoken())

            // Fetch the tour steps from the repository
            val repository = PlayerStepListRepository(context)
            repository.setCallback(object : TourPostCallback {
                override fun onTourPosted(tourPostTour: TourPostTour) {
                    // Update the tours list
                    val tours = appSessionManager.tours

                    // Stored tour ids are strings, so the posted tour's id is compared in its
                    // string form.
                    for ((index, storedTour) in tours.withIndex()) {
                        if (storedTour.tour_id == tourPostTour.tour_id.toString()) {
                            // Update the tour with the new data
                            val gson = Gson()
                            val json = gson.toJson(tourPostTour)
                            // Converts the posted tour into a Tour by JSON field names; fields
                            // Tour lacks are dropped.
                            tours[index] = gson.fromJson(json, Tour::class.java)

                            // Show each step in this tour
                            for (step in tourPostTour.steps) {
                                showStep(step)
                            }
                        }
                    }

                    // Save the updated tours
                    appSessionManager.setTours(tours)
                }

                override fun onError(message: String?) {
                }

                override fun onDone() {
                    super.onDone()
                }
            })

            // Fetch steps for the specified tour
            repository.fetchTour(tourId)
        }
    }

    /**
     * Returns an empty list when no tours are stored. The "smartTip" match is a case-sensitive
     * substring test on the tour type.
     */
    private fun getSmartTipTours(activity: Activity):List<Tour>{
        val toursToDisplay = mutableListOf<Tour>()
        val appSessionManager = AppSessionManager(activity)
        if(appSessionManager.tours!=null && appSessionManager.tours.size>0) {
            val tours = appSessionManager.tours
            tours.filter {
                it.tour_url == activity.javaClass.name && it.app_name == activity.packageName
            }.filter { it.tour_type.contains("smartTip") }
                .let { filteredTours ->
                    toursToDisplay.addAll(filteredTours)
                }
        }
        return toursToDisplay
    }

    /**
     * Removes the step's icon and dismisses its bubble from the current root layout; either one
     * that is absent is skipped.
     */
    private fun hideStepView(activity: Activity, step: TourSteps) {
        val eventData = buildEventData(step)
        val existingIcon = helper.getRootLayout()?.findViewById<View>(eventData.step_id.toInt())
        val tooltipView = helper.getRootLayout()?.findViewWithTag<View>("tooltipTitle_" + eventData.step_id)
                as IPSDKSmartTipView?

        if (existingIcon != null) {
            helper.getRootLayout()?.removeView(existingIcon)
        }
        tooltipView?.dismiss()
    }

    fun showToursOnLaunch(activity: Activity){
        // Tours are chosen now, but shown 3000 ms later against whatever activity the helper
        // reports at that time.
        val tours = getSmartTipTours(activity)
        Handler(Looper.getMainLooper()).postDelayed({
            if(tours.size>0){
                for (tour in tours) {
                    showTour(tour)
                }
            }
        }, 3000)
    }


    /**
     * Only tours whose step lists are already stored are hidden; a tour with null steps is
     * skipped.
     */
    fun hideTourSteps(activity: Activity) {
        val toursToDisplay = getSmartTipTours(activity)
        for (tour in toursToDisplay) {
            tour.steps?.let {
                for (step in it) {
                    hideStepView(activity, step)
                }
            }
        }
    }
}
