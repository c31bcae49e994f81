/*
 * Shows the signed-in user's profile (name, role, organization, avatar and organization logo) and
 * offers logout and a player-mode switch. onCreateView inflates the layout and calls initViews,
 * which creates the AppSessionManager and the analytics repository; onViewCreated then fills the
 * views from the session user. It therefore depends on that order. Logout goes through a
 * confirmation dialog, sends logout analytics, runs PlayerLogoutRepository and restarts the host
 * activity whatever the outcome. The fragment also acts as the PushClientCallback for the
 * analytics repository, so push errors surface here as a toast.
 */
package org.zenvenix.player.feature.profile

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.InsightAnalytics
import GarroNia.OPEN_BRACE.InsightAnalyticsPusher
import GarroNia.OPEN_BRACE.LogoutCallback
import GarroNia.OPEN_BRACE.PlayerSession
import GarroNia.OPEN_BRACE.PushClientCallback
import GarroNia.OPEN_BRACE.RestfulService
import GarroNia.OPEN_BRACE.ResultCallback

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import org.zenvenix.player.R
import org.zenvenix.player.feature.Playerlogout.PlayerLogoutRepository
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CirleImageView
import org.zenvenix.player.util.CommonUtil

import timber.log.Timber

/**
 * Registers itself with InsightAnalyticsForLogoutRepository in initViews, so onPushClientResponse
 * and onPushClientError are reached through that repository.
 */
class PlayerProfileFragmentPlayer : BaseFragment(),PushClientCallback {
    /**
     * Holds the host activity, assigned in initViews, and is used for every dialog, image load and
     * repository built here.
     */
    private lateinit var context: Context
    /**
     * The lateinit fields are only set in initViews. Any method reading them before onCreateView
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionManager: AppSessionManager
    private lateinit var insightAnalyticsRepository: InsightAnalyticsForLogoutRepository
    private lateinit var playerModeSwitch: SwitchCompat
    private lateinit var playerModeSwitchLayout: ConstraintLayout
    private lateinit var ivMyGuideLogo: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar
    /**
     * These three are nullable and read with safe calls, so a layout without a toolbar or progress
     * bar is tolerated.
     */
    private var toolbar: Toolbar? = null
    private var toolbarTitle: AppCompatTextView? = null
    private var progressBar: ProgressBar? = null

    companion object Factory {
        fun newInstance(): PlayerProfileFragmentPlayer {
            return PlayerProfileFragmentPlayer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.player_fragment_profile, container, false)
        // Runs before onViewCreated, which reads sessionManager and the switch fields set here.
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_name)
            ?.let { it.text = sessionManager.getUser().firstName + " " + sessionManager.getUser().lastName }
        requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_role)
            ?.let { it.text = "Role - " + sessionManager.getUser().original_role }

        requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_profileOrg)
            ?.let { it.text = sessionManager.getUser().organization.name }
        // A guest only has the logout label and image hidden. The click listeners below are still
        // attached to the hidden views.
        if (sessionManager.isGuestSession()) {
            requireView().findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.visibility=View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.visibility=View.GONE
        }
        requireView().findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setOnClickListener {
            showLogoutConfirmation()
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)
            ?.setOnClickListener {
                showLogoutConfirmation()
            }

        sessionManager.getUser().imageUrl?.let { imageUrl ->
            ImageLoader.load(
                context,imageUrl+sessionManager.getUser()?.cdnSignature,
                requireView().findViewById<CirleImageView>(R.id.iv_profilePage_image), R.drawable.ipsdk_image_user
            )
        }

        initPlayerModeSwitch()
    }

    private fun initViews(view: View){
        context = requireActivity()
        sessionManager = AppSessionManager(context)

        insightAnalyticsRepository =
            InsightAnalyticsForLogoutRepository(context)
        // Must follow construction so that push results from this repository reach
        // onPushClientResponse and onPushClientError.
        insightAnalyticsRepository.register(this)

        ivMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        playerModeSwitch = view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        playerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)

        toolbar = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.tv_toolbar_title)
        progressBar = view.findViewById(R.id.progress_bar)

        // Both calls use context and sessionManager, so they must stay after those are assigned
        // above.
        setupToolbar()
        loadOrganizationLogo()
    }

    private fun setupToolbar() {

        toolbarTitle?.text = getString(R.string.ipsdk_profile)
        toolbar?.let { toolbar ->

            toolbar.navigationIcon = ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow)
            toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    navigateBack()
                }
            })
        }
    }

    private fun loadOrganizationLogo() {
        // Made visible before the URL check. Only a successful load through the listener hides it
        // again.
        logoProgressBar.visibility = View.VISIBLE
        sessionManager.getUser().organization?.imageUrl?.let { organizationImageUrl ->
            val imageUrl = organizationImageUrl + sessionManager.getUser().cdnSignature
            ImageLoader.load(context, imageUrl, ivMyGuideLogo,
                object : ImageLoader.ImageLoadListener {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        logoProgressBar.visibility = View.GONE
                    }
                })
        }
    }

    /**
     * Pops the activity's back stack. Any exception is logged at debug level and swallowed, so the
     * toolbar back button never crashes the fragment.
     */
    private fun navigateBack() {
        try {
            // Try to navigate back
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            // Log the exception
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initPlayerModeSwitch(){
        // Only hides the row. The switch below is still initialised and its listener attached.
        if(!isPlayerModeSwitchAllowed()){
            playerModeSwitchLayout.visibility=View.GONE
        }
        // Set before the listener is attached, so restoring the saved state does not trigger a
        // role change.
        playerModeSwitch.setChecked(sessionManager.isPlayerModeActive())
        playerModeSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(
                buttonView: CompoundButton?,
                checked: Boolean
            ) {
                val user=sessionManager.getUser()
                // Only turning the switch off acts. It restores original_role, clears the
                // player-mode flag, saves the user and restarts the activity. Turning it on does
                // nothing here.
                if(!checked){
                    val originalRole=sessionManager.getUser().original_role
                    user.setRole(originalRole)
                    sessionManager.setPlayerModeFlag(false)
                    sessionManager.updateUser(user)
                    restartActivity()
                }
            }
        })
    }

    private fun isPlayerModeSwitchAllowed(): Boolean {
        // True if either clause holds. Example: a non-guest session where player mode is not
        // supported gives true. A guest whose original_role is "user" gives false for both
        // clauses, so the switch row is hidden.
        return if ((!sessionManager.isGuestSession() && !sessionManager.isPlayerModeSupported()) ||
            ("user" != sessionManager.getUser().original_role && !sessionManager.isRoleAllowed())
        ) {
            true
        }else false
    }

    private fun clearSessionFlags() {
        sessionManager.setSessionFlag(false)
        sessionManager.setPlayerModeFlag(false)
        // Both flags are written to the session before the restart, so the new activity starts
        // from them.
        restartActivity()
    }

    private fun logout(){
        // Sent first, so the body still reflects the outgoing session.
        sendLogoutAnalytics()
        val logoutRepository = PlayerLogoutRepository(context)

        // The callback is registered before execute. Success, completion and error all run
        // clearSessionFlags, so logout always ends in a restart, even if the server call fails.
        logoutRepository.logout(object : LogoutCallback{

            override fun onLogoutSuccess() {
                clearSessionFlags()
            }

            override fun onLogoutComplete() {
                clearSessionFlags()
            }

            override fun onLogoutError(errorMsg: String?) {
                clearSessionFlags()
            }
        })
        // Disables both logout controls so a second tap cannot start another logout while this one
        // runs.
        showLogoutProgress()
        val restfulService=RestfulService.getInstance(context)
        // The refresh token is set on the RestfulService singleton before execute, because the
        // logout request is sent when execute runs.
        restfulService.setRefreshToken(sessionManager.getUser().refreshtoken)
        logoutRepository.execute()
    }

    private fun showLogoutConfirmation(){
        CommonUtil.showDialog(context, getString(R.string.player_logout_confirmation),getString(R.string.ipsdk_ok), getString(R.string.cancel),
            object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, buttonType: Int) {
                    // Only the positive button logs out. Cancel or any other button just closes
                    // the dialog.
                    when(buttonType){
                        DialogInterface.BUTTON_POSITIVE->{
                            logout()
                        }
                    }
                }
            })
    }

    private fun restartActivity(){
        // The intent is read before finish so the same activity can be started again.
        // PlayerSession is cleared in between, so the restarted activity does not see the old
        // in-memory session.
        val intent = activity?.intent
        activity?.finish()
        PlayerSession.clear()
        startActivity(intent)
    }

    private fun showLogoutProgress() {
        // Both controls are looked up through the current view, so nothing happens if the view is
        // already destroyed.
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setEnabled(false);
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.setEnabled(false);
        progressBar?.visibility=View.VISIBLE
    }

    private fun hideLogoutProgress() {
        // Reverses showLogoutProgress: it re-enables both logout controls and hides the shared
        // progress bar.
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setEnabled(true);
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.setEnabled(true);
        progressBar?.visibility=View.GONE
    }

    private fun loginWithCredentials(orgKey:String,secret:String,context: Context){
        val jwtToken=CommonUtil.buildAuthToken(orgKey, secret)
        // A null or empty token from buildAuthToken ends the attempt silently, without any error
        // shown.
        if(jwtToken.isNullOrEmpty()) return
        loginWithToken(jwtToken,context)
    }

    private fun loginWithToken(jwtToken:String,context: Context){
        // Installs the new JWT, then clears the stored session data and the refresh token before
        // login, so the request carries only the new credential.
        ApiRepository.playerRestfulService.setJwtToken(jwtToken)
        ApiRepository.playerRestfulService.clearSessionData()
        ApiRepository.playerRestfulService.setRefreshToken(null)

        val signInRepository = PlayerLoginRepository(context)
        signInRepository.login(object : ResultCallback {
            override fun onResult(
                code: Int,
                user: User?,
                token: String?
            ) {
                // The result code is not checked. A null user still flows through, leaving
                // cdnSignature and the access token null.
                PlayerSession.cdnSignature = user?.cdnSignature
                sendLogoutAnalytics()
                sessionManager.resetSession()
                sessionManager.updateUser(user)
                // Turns a null or false authorization state into an explicit false. A true value
                // is left unchanged.
                if (sessionManager.isAuthorized() != true) {
                    sessionManager.setAuthorized(false)
                }
                ApiRepository.playerRestfulService.setAccessToken(user?.accesstoken);
                ApiRepository.playerRestfulService.reset()
                // Pops every back stack entry, including the first one, returning the activity to
                // its root screen after a fresh login.
                requireActivity().supportFragmentManager?.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE)
                hideProgressBar()
            }

            override fun onError(message: String?) {
                hideProgressBar()
            }
        })
        signInRepository.execute()
    }

    override fun onPushClientResponse(response: PushClientApiResponse) {

    }

    override fun onPushClientError(error: String?) {
        // The error text goes to a toast and the progress bar is hidden. A null message is passed
        // to CommonUtil.showMessage unchanged.
        showToast(error)
        hideProgressBar()
    }

    private fun showToast(message: String?){
        CommonUtil.showMessage(context,message)
    }

    /**
     * Looks the bar up again through view rather than the cached progressBar field, so it is a
     * no-op once the view is gone.
     */
    private fun showProgressBar(){
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility=View.VISIBLE
    }

    private fun hideProgressBar(){
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility=View.GONE
    }

    private fun sendLogoutAnalytics(){
        val insightAnalyticsPushClientBody =
            InsightAnalytics.getInstance().buildBody(sessionManager,context,"mi_logout")
        InsightAnalyticsPusher.push(context,insightAnalyticsPushClientBody)
        insightAnalyticsRepository.send(insightAnalyticsPushClientBody)
    }
}
