/*
 * Shows a tour's steps one at a time in a full-screen dialog that back press cannot close,
 * rendering each as video, image, text or PDF according to its JSON step_settings. Steps come from
 * setTour or, when the tour has none, from a fetch by tour_id; showStep then resizes the
 * container, swaps the content views and nav buttons, and logs the step. Next and Previous move
 * stepIndex within the list, and the player field holds at most one player. The view with id 4989
 * in the TooltipHost root is hidden while the dialog shows, and analytics for the last shown step
 * go out in onDestroy.
 */
package org.zenvenix.player.feature.tutorial.view

import GarroNia.OPEN_BRACE.ExoPlayerHelper
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.NetworkChecker
import GarroNia.OPEN_BRACE.PdfDownloader
import GarroNia.OPEN_BRACE.PlayerAppState
import GarroNia.OPEN_BRACE.PlayerStateListener
import GarroNia.OPEN_BRACE.RestfulService
import GarroNia.OPEN_BRACE.TooltipHost
import GarroNia.OPEN_BRACE.TourPostCallback

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.github.barteksc.pdfviewer.PDFView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson

import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.TutorialStepSettings
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

import timber.log.Timber

class IPSDKTutorialDialog : DialogFragment() {
    /**
     * Set by playVideo; releasePlayer frees and clears it before each new step and when the view
     * is destroyed.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Index into steps of the step on screen; reset to 0 in onViewCreated and moved only by
     * goToNextStep and goToPreviousStep, which keep it inside the list.
     */
    private var stepIndex: Int = 0
    private var autoPlay = true
    private var steps = mutableListOf<TourSteps>()
    /**
     * Gap between PDF pages, read by PdfStreamCallback when it builds the PDF view.
     */
    internal val spacing  = 10
    private var logEvent: LogGuideEvent? = null
    /**
     * contentType and analyticsEvent are overwritten by every showStep, so onDestroy reports the
     * last shown step; these defaults stand when no step was shown.
     */
    private var contentType = "inline"
    private var analyticsEvent = "create_tutorial_guide"

    lateinit var appSessionManager: AppSessionManager
    private lateinit var tour: Tour

    companion object {
        /**
         * Shared by every instance: onCreate sets it and onDestroyView clears it.
         */
        private var dialogOpen = false
        fun isDialogOpen() = dialogOpen
        fun setDialogOpen(isOpen: Boolean) {
            dialogOpen = isOpen
        }
    } 

    /**
     * Releases the previous step's player first, then fills the count label (index 0 of 4 steps
     * reads "Step :  1/4") and sizes the container from the step's percentages before choosing a
     * renderer.
     */
    private fun showStep(step: TourSteps) {
        releasePlayer()
        updateNavButtons()
        view?.findViewById<AppCompatTextView>(R.id.tvStepCount)?.text =
            "Step :  ${stepIndex + 1}/${steps.size}"
        // step_settings is a JSON string; Gson maps it to TutorialStepSettings, whose stepType
        // picks the branches below.
        val stepSetting: TutorialStepSettings =
            Gson().fromJson(step.step_settings, TutorialStepSettings::class.java)
        requireView().findViewById<AppCompatTextView>(R.id.tvTutorialTitle).text=getString(R.string.ipsdk_tutorial_guide)
        val statusBarHeight = CommonUtil.getStatusBarHeight(requireActivity())
        // stepWidth and stepHeight are percentages: stepWidth 80 on a 1080-pixel-wide screen gives
        // 864, and height uses screen height minus status bar, so stepHeight 50 with 2340 and 60
        // gives 1140.
        val width = stepSetting.stepWidth * CommonUtil.getScreenWidth(requireActivity()) / 100
        val height =
            (stepSetting.stepHeight * (CommonUtil.getScreenHeight(requireActivity()) - statusBarHeight)) / 100
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.CENTER
        // PDF steps keep the container's current layout params; every other type gets the computed
        // centered size.
        if (stepSetting.stepType != "pdf") {
            view?.findViewById<ConstraintLayout>(R.id.mainViewContainer)
                ?.layoutParams = params
            contentType = "inline"
            analyticsEvent = "create_tutorial_guide"
        }else{
            contentType = "pdf"
            analyticsEvent = "upload_tutorial_guide_same_tab"
        }

        // A stepType outside these four leaves the content views as the previous step set them.
        if (stepSetting.stepType == "video") {
            showVideo(step)
        } else if (stepSetting.stepType == "image") {
            showImage(step)
        } else if (stepSetting.stepType == "text") {
            showText(step.step_description)
        }else if (stepSetting.stepType == "pdf"){
            requireView().findViewById<AppCompatTextView>(R.id.tvTutorialTitle).text=
                getString(R.string.ipsdk_pdf_view)
            loadPdf(stepSetting.pdfUrl)
        }
        // Records every step shown, revisits included, in the guide event made in onCreateView;
        // nothing is recorded if there was no activity then.
        logEvent?.addEventData(step.step_id, step.step_title, step.step_order)

    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPdf(url: String) {
        // Hides every other view, including the step count and both nav buttons, so the PDF fills
        // the dialog; progress stays up until PdfLoadListener, PdfErrorListener or onFailure hides
        // it.
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility =  View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility =  View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =  View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =  View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tvStepCount)?.visibility =  View.GONE
        view?.findViewById<AppCompatButton>(R.id.btTutorialPrevious)?.visibility =  View.GONE
        view?.findViewById<AppCompatButton>(R.id.btTutorialNext)?.visibility =  View.GONE
        showProgress()

        // The session user's cdnSignature is appended to the URL; PdfStreamCallback receives the
        // downloaded stream and renders it into wvTutorialView.
        PdfDownloader(PdfStreamCallback(this)).load(url+ appSessionManager.user.cdnSignature)

    }



    /**
     * Called from the PDF callbacks on a failed download or render; it closes the whole dialog,
     * not just the step.
     */
    internal fun showLoadError() {
        Toast.makeText(requireContext(), getText(R.string.error_loading_file), Toast.LENGTH_LONG).show()
        dismiss()
    }

    private fun showVideo(step: TourSteps) {
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility =  View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility =  View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =  View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =  View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text =
            step.step_description

        // Progress here is driven by the player listener: onBuffering shows it and onReady hides
        // it.
        val playerView = requireView().findViewById<PlayerView>(R.id.exo_videoTutorial_view)
        playVideo(playerView, step.step_video_url)
    }

    private fun showText(description: String) {
        // Text needs no loading, so any progress left by an earlier step is cleared here.
        hideProgress()
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility =  View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility =  View.GONE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =  View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =  View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text =
            description
    }

    private fun showImage(step: TourSteps) {
        view?.findViewById<PDFView>(R.id.wvTutorialView)?.visibility =  View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.visibility =  View.VISIBLE
        view?.findViewById<PlayerView>(R.id.exo_videoTutorial_view)?.visibility =  View.GONE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.visibility =  View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_Tutorial_preview_guide_title)?.text =
            step.step_description
        showProgress()

        // Only onImageLoaded is overridden; it goes through view? because the bitmap can arrive
        // after the view is destroyed.
        ImageLoader.load(
            requireActivity(), step.image_url + appSessionManager.user.cdnSignature,
            requireView().findViewById<AppCompatImageView>(R.id.iv_tutorialImage), object :
                ImageLoader.ImageLoadListener {
                override fun onImageLoaded(bitmap: Bitmap) {
                    view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)
                        ?.setImageBitmap(bitmap)
                    hideProgress()
                }
            })
    }

    /**
     * With 3 steps, index 0 shows only Next, index 1 shows both, index 2 shows only Previous; a
     * single step hides both.
     */
    private fun updateNavButtons() {
        if (steps.size == 1) {
            requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility= View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility= View.GONE
        } else if (stepIndex < steps.size - 1) {
            if (stepIndex == 0) {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility= View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility= View.GONE
            } else {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility= View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility= View.VISIBLE
            }
        } else if (stepIndex <= steps.size - 1) {
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility= View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility= View.VISIBLE
        }
    }

    /**
     * Shows progress and, when connected, fetches the tour's steps; offline it just hides progress
     * and no step is shown.
     */
    private fun loadSteps(context: Context, tourId: String) {
        showProgress()
        if (NetworkChecker.isConnected(context)) {
            val restfulService = RestfulService.getInstance(activity)
            // The access token is set on the instance from RestfulService.getInstance before
            // fetchTour runs.
            restfulService.setAccessToken(appSessionManager.user.accesstoken)
            val stepList = PlayerStepListRepository(context)
            stepList.setCallback(object : TourPostCallback {
                override fun onTourPosted(tourPostTour: TourPostTour) {
                    // Replaces the list; stepIndex is still 0 from onViewCreated. A guide closed
                    // while the steps were fetched has no view left to show them in.
                    steps = tourPostTour.steps
                    if (steps.size > 0 && view != null)
                        showStep(steps[stepIndex])
                    hideProgress()
                }

                override fun onError(message: String?) {
                    // A failed fetch is only logged; nothing here dismisses the dialog, so it
                    // stays open with no step shown.
                    Timber.e("message $message")
                    hideProgress()
                }
            })
            stepList.fetchTour(tourId)
        } else {
            hideProgress()
        }
    }

    private fun playVideo(playerView: PlayerView, url: String) {
        // Built on PlayerAppState.currentActivity rather than this dialog's activity; each video
        // step gets a new player, released by the next showStep.
        player = ExoPlayerHelper.createPlayer(PlayerAppState.currentActivity, playerView)
        player?.let {
            // The cdnSignature is appended before parsing, as for images and PDFs.
            val uri = Uri.parse(url + appSessionManager.user.cdnSignature)
            ExoPlayerHelper.prepareMedia(
                uri, PlayerAppState.currentActivity, it,
                object : PlayerStateListener {
                    override fun onBuffering() {
                        showProgress()
                    }

                    override fun onReady() {
                        hideProgress()
                    }

                    // Ended and idle states leave the UI as it is.
                    override fun onEnded() {
                    }

                    override fun onIdle() {
                    }
                })

        }
    }

    /**
     * showProgress and hideProgress go through view?, so they do nothing once the view is
     * destroyed.
     */
    internal fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    internal fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }



    /**
     * Stops playback without releasing; the player is freed by the next showStep or when the view
     * is destroyed.
     */
    private fun pausePlayer() {
        player?.let {
            it.playWhenReady = false
        }
    }

    /**
     * Clearing the field makes a second call do nothing; showStep and onDestroyView both call it.
     */
    private fun releasePlayer() {
        player?.let {
            it.release()
            player = null
        }
    }



    /**
     * Alpha runs 0 to 255, so the opaque case draws black at 225 and the other at 30.
     */
    private fun setBackgroundOpacity(isOpaque: Boolean) {
        val dr: Drawable = ColorDrawable(Color.BLACK)
        if (isOpaque) {
            dr.alpha = 225
        } else {
            dr.alpha = 30
        }
        dialog?.window?.setBackgroundDrawable(dr)

    }

    private fun goToNextStep() {
        // stepIndex moves before showStep so the count label and nav buttons read the new index;
        // at the last step nothing happens.
        if (stepIndex < steps.size - 1) {
            stepIndex++
            showStep(steps[stepIndex])
        }
    }

    private fun goToPreviousStep() {
        // At index 0 nothing happens, matching the hidden Previous button.
        if (stepIndex > 0) {
            stepIndex--
            showStep(steps[stepIndex])
        }
    }

    /**
     * If the view with id 4989 exists in the TooltipHost root, it becomes visible after 500 ms on
     * the main thread; otherwise onActivityStarted is replayed on PlayerAppState.activityCallbacks
     * for the host's activity, when both are non-null.
     */
    private fun showTutorialViewDelayed() {
        val tooltipHost = TooltipHost()
        val viewGroup = tooltipHost.getRootView()
        val launcherView = viewGroup?.findViewById<View>(4989)
        launcherView?.let {
            Handler(Looper.getMainLooper()).postDelayed(ShowViewRunnable(it), 500)
        }

        if (launcherView == null) {
            val activity = tooltipHost.getActivity()
            val activityCallbacks = PlayerAppState.activityCallbacks
            if (activity != null && activityCallbacks != null) {
                activityCallbacks.onActivityStarted(activity)
            }
        }
    }

    /**
     * Posted to the main looper, so the view hides after the current message rather than at once;
     * with no such view nothing is hidden.
     */
    private fun hideTutorialView() {
        val viewGroup = TooltipHost().getRootView()
        val launcherView = viewGroup?.findViewById<View>(4989)
        launcherView?.let {
            Handler(Looper.getMainLooper()).post(HideViewRunnable(it))
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated reads the lateinit tour; a
     * recreated dialog sets it again from its saved state. An empty step list leaves steps as they
     * were.
     */
    fun setTour(tourData: Tour) {
        this.tour = tourData
        if (this.tour.steps.size > 0) {
            this.steps = tour.steps
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogOpen = true
        // Restores the tour saved by onSaveInstanceState so onViewCreated can read it.
        savedInstanceState?.getString("tour")?.let { setTour(Gson().fromJson(it, Tour::class.java)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tour as Gson JSON is the only state saved; stepIndex is not, and restarts at 0.
        outState.putString("tour", Gson().toJson(tour))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Transparent window background, so only the layout's own views draw.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back press and outside touches do not close the dialog; the close button and
        // showLoadError dismiss it.
        isCancelable = false
        // Created here so it exists before onViewCreated starts building media URLs with its
        // cdnSignature.
        appSessionManager = AppSessionManager(context)
        logEvent = activity?.let { LogGuideEvent(it) }
        return inflater.inflate(R.layout.ipsdk_tutorial_view, container, false)
    }

    override fun getTheme(): Int = R.style.PlayerFullScreenFragmentDialogTheme

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btTutorialNext)?.setOnClickListener { goToNextStep() }
        requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious)?.setOnClickListener { goToPreviousStep() }
        requireView().findViewById<AppCompatImageView>(R.id.iv_TutorialClose)?.setOnClickListener { dismiss() }
        stepIndex = 0
        // When setTour got steps, steps holds that same list and the first is shown now; otherwise
        // steps are fetched by tour_id and shown when they arrive.
        if (tour.steps!=null &&tour.steps.size>0) {
            showStep(steps[stepIndex])
            // The view with id 4989 is hidden on both paths; onDestroyView brings it back only
            // when PlayerService.tutorialGuide is not running.
            hideTutorialView()
        } else {
            loadSteps(requireActivity(), tour.tour_id)
            hideTutorialView()
        }

    }

    /**
     * Member extensions, usable only inside this class; each sets isEnabled and isClickable
     * together.
     */
    fun View.enable() {
        isEnabled = true
        isClickable = true
    }

    fun View.disable() {
        isEnabled = false
        isClickable = false
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dialogOpen = false
        releasePlayer()
        // Tooltip view and tooltip come back only when the tutorial guide is not running.
        if (!PlayerService.tutorialGuide.isRunning()) {
            showTutorialViewDelayed()
            PlayerSDKUtils.getInstance().showTooltip(requireActivity())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 1 only when the last index was reached: with 4 steps, stepIndex 3 gives 1; an empty list
        // makes size - 1 equal -1, so 0.
        val isLastStep = if (steps.size - 1 == stepIndex) 1 else 0
        logEvent?.callAnalyticsAPI(
            isLastStep,
            tour.tour_id,
            tour.application_id,
            "mi_tutorial_guide_play",
            contentType,
            analyticsEvent
        )
    }
}
