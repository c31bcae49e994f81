/*
 * Robolectric tests of the profile screen, which HostActivity opens as its newest fragment,
 * checked against StubServer. They cover the user fields shown and logout behind a confirmation
 * dialog, with its server and analytics requests. They also cover a local sign-out when the server
 * logout fails, the player-mode switch for users and admins, and a guest's reduced screen.
 */
package org.zenvenix.player

import GarroNia.OPEN_BRACE.ApiRepository

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.zenvenix.example.HostActivity
import org.zenvenix.example.waitUntil
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun profileOf(host: HostActivity): View {
        host.openProfile()
        // openProfile adds the screen as the last fragment, whose view the test inspects.
        return host.supportFragmentManager.fragments.last().requireView()
    }

    private fun answerLogout(profile: View, button: Int) {
        // The confirmation is the latest dialog; the given button is pressed and the looper idled
        // so its handling runs.
        profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idleFor(10)
    }

    private fun visible(profile: View, id: Int) = profile.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTheUserAndLogsOutOnlyAfterConfirmation() {
        val host = signedInHost()
        val profile = profileOf(host)
        // The logo progress bar hides once the user's details are filled in.
        waitUntil { !visible(profile, R.id.logo_progressbar) }
        assertEquals(listOf("Profile", "Ada Lovelace", "Role - creator", "Acme Learning"),
            listOf(R.id.tv_toolbar_title, R.id.tv_profilePage_name, R.id.tv_profilePage_role, R.id.tv_profilePage_profileOrg).map { profile.text(it) })
        val since = StubServer.received.size
        answerLogout(profile, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(profile.findViewById<View>(R.id.iv_profilePage_logoutLabel).isEnabled)
        answerLogout(profile, DialogInterface.BUTTON_POSITIVE)
        assertFalse(profile.findViewById<View>(R.id.iv_profilePage_logoutImage).isEnabled)
        assertTrue(visible(profile, R.id.progress_bar))
        // Finishing the activity is not enough: the logout request and the logout analytics
        // request must both have been received.
        waitUntil { host.isFinishing && StubServer.bodies("/auth/logout", since).isNotEmpty() && StubServer.bodies("/analytics", since).isNotEmpty() }
        // A real sleep followed by idling gives any duplicate request time to arrive before the
        // counts below.
        Thread.sleep(200)
        idleFor(200)
        // Logging out restarts HostActivity.
        assertEquals(HostActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals(1, StubServer.bodies("/auth/logout", since).size)
        val analytics = StubServer.bodies("/analytics", since).map { JSONObject(it).getJSONArray("stepsDetails").getJSONObject(0) }
        assertEquals(listOf("mi_logout"), analytics.map { it.getString("event_type") })
        // The old token is refused afterwards, which shows the server revoked it.
        val revoked = await(ApiRepository.getInstance(host).getTourList(TourRequest(HostActivity.APP_ID)))
        assertEquals("Invalid or revoked token", revoked.exceptionOrNull()?.message)
    }

    @Test
    fun aFailedLogoutEndsTheLocalSessionAllTheSame() {
        val host = signedInHost()
        AppSessionManager(host).setPlayerModeFlag(true)
        // Logging out through the API first revokes the token, so the screen's own logout fails,
        // yet the session must still end locally.
        await(ApiRepository.getInstance(host).logout())
        answerLogout(profileOf(host), DialogInterface.BUTTON_POSITIVE)
        waitUntil { host.isFinishing }
        assertFalse(AppSessionManager(host).isPlayerModeActive())
    }

    @Test
    fun thePlayerModeSwitchShowsWhereAllowedAndLeavesPlayerMode() {
        // a user whose organization has no player mode
        val ada = signedInHost()
        AppSessionManager(ada).setPlayerModeFlag(true)
        val switch = profileOf(ada).findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch)
        assertTrue(switch.isShown && switch.isChecked)
        // an admin of an organization with player mode: hidden, until the admin plays as a user
        val gus = signedInHost("gus@globex.test", "gus-pass")
        assertFalse(visible(profileOf(gus), R.id.linearLayout_profilePage_Switch))
        val session = AppSessionManager(gus)
        // Playing as a user is set locally: the role becomes user and the player-mode flag is set.
        // Popping the old screen makes the next profileOf build a fresh one from that session.
        session.updateUser(session.user.apply { setRole("user") })
        session.setPlayerModeFlag(true)
        gus.supportFragmentManager.popBackStackImmediate()
        val profile = profileOf(gus)
        assertTrue(visible(profile, R.id.linearLayout_profilePage_Switch))
        // Turning the switch off restores the admin role, clears player mode and finishes the
        // activity.
        profile.findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch).isChecked = false
        assertEquals("admin", session.user.role)
        assertFalse(session.isPlayerModeActive())
        assertTrue(gus.isFinishing)
    }

    @Test
    fun aGuestSeesNoLogout() {
        val host = signedInHost()
        var outcome: String? = "pending"
        // The callback's value replaces the pending marker, even when it is null, and that ends
        // the wait.
        host.signInAsGuest("acme-key", "acme-secret") { outcome = it }
        waitUntil { outcome != "pending" }
        val profile = profileOf(host)
        assertEquals("Guest Acme Learning", profile.text(R.id.tv_profilePage_name))
        listOf(R.id.iv_profilePage_logoutLabel, R.id.iv_profilePage_logoutImage, R.id.linearLayout_profilePage_Switch)
            .forEach { assertFalse(visible(profile, it)) }
        // back pops the screen
        (0 until (profile.findViewById<View>(R.id.toolbar) as ViewGroup).childCount)
            .map { (profile.findViewById<View>(R.id.toolbar) as ViewGroup).getChildAt(it) }.first { it is ImageButton }.performClick()
        idleFor(10)
        assertTrue(host.supportFragmentManager.fragments.none { it.view === profile })
    }
}
