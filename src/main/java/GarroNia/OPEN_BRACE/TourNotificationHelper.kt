package GarroNia.OPEN_BRACE

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import com.google.gson.Gson
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.tourSettings.MobileNotificationSetting
import org.zenvenix.player.restapi.model.tourSettings.TourSettings
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

object TourNotificationHelper {

    /**
     * One dialog instance serves every call; setTours replaces its tours before each show.
     */
    private val notificationDialog = IPSDKNotificationDialog()


    /*
            If no notification status is stored for the tour -> show the notification
            If the frequency settings are enabled -> notification will be shown till the notification display count
             is reached
            If the notification was set to watch later -> show it again once the watch later time has passed
     */
    private fun shouldShowOverlay(appSessionManager: AppSessionManager, selectedTour: Tour): Boolean {
        val notificationStatusObject: JSONObject = appSessionManager.notificationStatuses
        Timber.e(" notification list = ${Gson().toJson(notificationStatusObject)}")
        // get the tour settings from the tour
        val tourSettings: TourSettings = CommonUtil.getTourSettings(selectedTour.tour_settings)
        Timber.e(" tourSettings list = ${Gson().toJson(tourSettings)}")
        // A tour with no stored status is always shown.
        return if (notificationStatusObject.has(selectedTour.tour_id)) {

            val notificationStatus = Gson().fromJson(notificationStatusObject.optString(selectedTour.tour_id),
                NotificationStatus::class.java)

            //retrieve the mobile settings
            if (tourSettings.mobileNotificationSettings != null) {
                val mobileNotificationSettings =
                    tourSettings.mobileNotificationSettings as MobileNotificationSetting

                if (mobileNotificationSettings.isFrequencyEnabled) {
                    val frequencyNumber = mobileNotificationSettings.frequencyNumber
                    // Shows while the display count is below the frequency number, e.g. number 3
                    // with count 2 shows, but count 3 does not.
                    if (frequencyNumber!!.toInt() > notificationStatus.notificationDisplayCount) {
                        return true
                    }
                }
            }
            // A watch_later tour returns only once the current epoch millis pass watchLaterTime.
            if (notificationStatus.notificationStatus == "watch_later") {
                if (System.currentTimeMillis() > notificationStatus.watchLaterTime) {
                    return true
                }
            }
            // Any other stored status hides the tour.
            false
        } else {
            true
        }
    }

    internal fun createNotificationView(context: Activity, tour: Tour): View {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ipsdk_notification_view,null)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        val textView = view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guide_title)
        textView.setText(tour.tour_title)
        view.layoutParams = layoutParams
        // fixed id for the notification view
        view.id = 4987
        return  view
    }

    /**
     * Failures while showing, including a context that is not an AppCompatActivity, are logged and
     * swallowed, and clear the showing flag so that a later call can show the dialog.
     */
    private fun showNotificationDialog(context: Activity, notificationList: List<Tour>) {
        try {
            notificationDialog.setTours(notificationList)
            notificationDialog.show(
                (context as AppCompatActivity).supportFragmentManager,
                IPSDKNotificationDialog::class.java.name
            )
        } catch (e: Exception) {
            Timber.e("Exception caught in showNotification ${e.message}")
            IPSDKNotificationDialog.isShowing = false
        }
    }

    /**
     * Returns true whenever any tour qualifies, even if the dialog was already open and nothing
     * new was shown.
     */
    fun showNotifications(context: Activity): Boolean {
        val notificationList = ArrayList<Tour>()
        val appSessionManager = AppSessionManager(context)
        // Get the tours stored for the session
        val tourNotifications = appSessionManager.tours
        if (tourNotifications != null && tourNotifications.size > 0) {
                // A tour must match this activity's class name and package and be an overlay_guide
                // before its stored status is checked.
                notificationList.addAll(tourNotifications.filter {
                    (it.tour_url == context.javaClass.name &&
                            it.app_name == context.packageName) &&
                            it.tour_type.contains("overlay_guide") &&
                            shouldShowOverlay(appSessionManager, it)
                })
        }
        if (notificationList.size > 0) {
            if (!IPSDKNotificationDialog.isShowing) {
                // Show the dialog with all the available notifications.
                IPSDKNotificationDialog.isShowing = true
                showNotificationDialog(context, notificationList)
            }
            return true
        }
        // Clearing the flag when nothing qualifies lets a later call show the dialog again.
        IPSDKNotificationDialog.isShowing = false
        return false
    }

}
