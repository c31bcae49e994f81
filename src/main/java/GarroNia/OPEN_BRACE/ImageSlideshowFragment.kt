/*
 * Shows a tour step's screen image and plays that step's audio while the fragment is visible.
 * updateTourSteps must be called before onCreateView for any image to load. onCreateView sets the
 * context, player and user, then bindViews loads the image with a progress bar. setUserVisibleHint
 * sets the audioStarted flag and starts or stops the player. When the image finishes loading,
 * audio starts if audioStarted is already true. onPause and onDestroy stop the player.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView

import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager

class ImageSlideshowFragment : BaseFragment() {

    private lateinit var mImageSlideShow: AppCompatImageView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mTourSteps: TourSteps
    private lateinit var mContext: Context
    private lateinit var mMediaPlayer: MediaPlayerManager
    private lateinit var mUser: User
    /**
     * Lets the image-load callback start audio when the fragment became visible before its image
     * finished loading.
     */
    private var audioStarted = false

    private fun bindViews(view: View) {
        mImageSlideShow = view.findViewById(R.id.iv_image_slideshow)
        mProgressBar = view.findViewById(R.id.progress_bar)

        // Without tour steps nothing loads, and the progress bar keeps whatever visibility the
        // layout gives it.
        if (::mTourSteps.isInitialized) {
            showProgress()
            // Both the image URL and the audio path are the step's raw URL with the user's
            // cdnSignature appended.
            val url = mTourSteps.screen_url + mUser.cdnSignature
            ImageLoader.load(mContext, url, mImageSlideShow, object : ImageLoader.ImageLoadListener{
                override fun onImageLoaded(bitmap: Bitmap) {
                    hideProgress()
                    if (audioStarted && ::mMediaPlayer.isInitialized) {
                        mMediaPlayer.play(mTourSteps.step_audio + mUser.cdnSignature)
                    }
                }
            })
        }
    }

    private fun showProgress() {
        mProgressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        mProgressBar.visibility = View.GONE
    }

    fun updateTourSteps(tourSteps: TourSteps) {
        this.mTourSteps = tourSteps
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.ipsdk_fragment_image_slideshow, container, false)
        // These three assignments must come before bindViews, which reads mContext, mUser and
        // mMediaPlayer.
        this.mContext = requireActivity()
        this.mMediaPlayer = MediaPlayerManager.getInstance(mContext)
        this.mUser = AppSessionManager(mContext).user
        bindViews(rootView)
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // If the hint arrives before onCreateView has set the player, a visible hint takes the
        // else branch and leaves audioStarted false.
        if (isVisibleToUser && ::mTourSteps.isInitialized && ::mMediaPlayer.isInitialized) {
            audioStarted = true
            mMediaPlayer.play(mTourSteps.step_audio + mUser.cdnSignature)
        } else {
            audioStarted = false
            if (::mMediaPlayer.isInitialized) {
                mMediaPlayer.stop()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike setUserVisibleHint, this does not check isInitialized, so it relies on
        // onCreateView having run.
        mMediaPlayer.stop()
    }

    override fun onPause() {
        super.onPause()
        mMediaPlayer.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
