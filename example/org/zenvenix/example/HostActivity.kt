/*
 * Builds a host screen with a column of targets and a full-size container over it, and wires up
 * the library's sign-in and screens for the example run. signIn chains four server calls, storing
 * each answer in AppSessionManager before the next call starts, and reports through done.
 * signInAsGuest does the same for a key-based login. The open methods place library fragments in
 * container through one back-stacked transaction that runs at once, so callers can read the
 * fragment's view as soon as the call returns.
 */
package org.zenvenix.example

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import GarroNia.OPEN_BRACE.RestfulService
import GarroNia.OPEN_BRACE.TourNotificationHelper

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

/**
 * The example host app's start screen, with views that tours target by content description. It
 * signs in through the library against the library's server, stores what the library reads, and
 * opens the library's screens.
 */
class HostActivity : AppCompatActivity() {
    lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so AppCompat sees an AppCompat theme from the start.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(120, 160, 120, 0)
            addView(Button(context).apply { text = "Start"; contentDescription = "Start button" })
            addView(TextView(context).apply { text = "Help"; contentDescription = "Help link"; setPadding(0, 60, 0, 60) })
            addView(TextView(context).apply { text = "Hidden"; contentDescription = "Hidden panel"; visibility = View.GONE })
            addView(Button(context).apply { text = "Profile"; contentDescription = "Profile button"; setOnClickListener { openProfile() } })
        }
        // A generated id, since fragment transactions place fragments by container id.
        container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(FrameLayout(this).apply {
            addView(column)
            // Added second, so it draws over the column and fills the screen.
            addView(container, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
    }

    /**
     * Signs in, registers the app's analytics client and stores the app's tours. done gets null, or
     * what went wrong.
     */
    fun signIn(email: String, password: String, done: (String?) -> Unit) {
        // Four requests run in order, each started only after the one before it succeeds: log in,
        // register the client, fetch its secret, fetch the tour list. Any throw or failure skips
        // the rest, and done gets the error's message, or "refused" when there is none.
        val api = ApiRepository.getInstance(this)
        val session = AppSessionManager(this)
        // Stored before any request, so they stay set even if sign-in fails.
        session.appCode = APP_CODE
        session.clientCode = CLIENT_CODE
        api.logIn(LogInBody(email, password)).flatMap { login ->
            if (login.code != 1000) throw IllegalStateException("sign-in refused with code ${login.code}")
            session.updateUser(login.data)
            // The access token is set before the registerClient request goes out.
            RestfulService.getInstance(this).setAccessToken(login.data.accesstoken)
            api.registerClient(CLIENT_CODE)
        }.flatMap { client ->
            session.appClientId = client.appClientId
            api.getClientSecret(client.appClientId, ClientSecretBody(CLIENT_CODE))
        }.flatMap { secret ->
            session.secretKey = secret.secretKey
            api.getTourList(TourRequest(APP_ID))
        }.subscribe({ tours ->
            session.setTours(tours.data)
            // Called only after the tours are stored, so callers can read them at once.
            done(null)
        }, { error -> done(error?.message ?: "refused") })
    }

    /** Signs in as a guest of the organization whose key and secret the app was given. */
    fun signInAsGuest(orgKey: String, secret: String, done: (String?) -> Unit) {
        // A null token from buildAuthToken becomes an empty string.
        RestfulService.getInstance(this).setJwtToken(CommonUtil.buildAuthToken(orgKey, secret) ?: "")
        ApiRepository.getInstance(this).logInWithKeys(LogInBody()).subscribe({ login ->
            AppSessionManager(this).updateUser(login.data)
            // reset comes before setAccessToken, so the new token is set on the fresh state and
            // not cleared by it.
            RestfulService.getInstance(this).reset()
            RestfulService.getInstance(this).setAccessToken(login.data.accesstoken)
            done(null)
        }, { error -> done(error?.message ?: "refused") })
    }

    fun openTutorial(tourId: String): IPSDKTutorialDialog {
        // first throws NoSuchElementException when no stored tour has that id.
        val tour = AppSessionManager(this).tours.first { it.tour_id == tourId }
        return IPSDKTutorialDialog().apply {
            setTour(tour)
            show(supportFragmentManager, "tutorial")
        }
    }

    fun showSmartTips() = PlayerSDKUtils.getInstance().showTooltip(this)

    fun showNotifications() = TourNotificationHelper.showNotifications(this)

    fun openProfile() = show(PlayerProfileFragmentPlayer.newInstance())

    /** Shows one step as a slideshow page, made visible as a pager would. */
    fun openSlideshowPage(step: TourSteps) = ImageSlideshowFragment().also {
        // The step is set before the fragment is added; the visible hint is set only once the
        // fragment is in place.
        it.updateTourSteps(step)
        show(it)
        it.userVisibleHint = true
    }

    private fun show(fragment: androidx.fragment.app.Fragment) {
        // addToBackStack lets popBackStackImmediate undo this replace.
        supportFragmentManager.beginTransaction().replace(container.id, fragment).addToBackStack(null).commit()
        // Runs the commit now, so the fragment's view exists when the call returns.
        supportFragmentManager.executePendingTransactions()
    }

    companion object {
        const val APP_ID = "app-1"
        const val APP_CODE = "ACME-ANDROID"
        const val CLIENT_CODE = "acme-android"
    }
}
