/*
 * Hosts a PIN-gated password manager whose interface is a web app running in a WebView, and
 * answers the PIN component's requests for QR scanning, root checks, telemetry tags and screenshot
 * settings. onCreate builds both view bindings by hand, sets up the WebView and its JavaScript
 * bridges, and attaches callbacks and listeners to the pin component, the inner password manager
 * component and, when enabled, a debug overlay. Every incoming intent, at launch and later, passes
 * through handleIntent, which stores a route, a captured account or an SSO redirect on the pin
 * component for it to act on. The lifecycle methods share state on that component: onPause stamps
 * lastPressTime, onResume compares it with the PIN timeout to choose a screen, and onDestroy tears
 * down the WebView unless a recreation is pending.
 */
package com.elrilio.android

import app.model.SessionToken
import app.camera.ActionCallback
import actions.ClickAction
import activitybinding.ActivityBinding
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.pin.PinModule
import app.dialogs.ProgressDialog
import androidx.core.content.edit
import androidx.viewbinding.ViewBindings
import app.webbridge.RejectAdapter
import app.webbridge.ResolveAdapter
import app.webbridge.EnvironmentCallback
import app.webbridge.NoOpJsCallback
import app.webbridge.RejectHandler
import app.webbridge.ResolveHandler
import app.webbridge.WebViewInterface
import callbacks.UpdateAccountsCallback
import app.pin.CompletePinSetup
import callbacks.BiometryRequestCallback
import app.pin.SafeCounterUpdater
import callbacks.StoreSaltCallback
import app.pin.CreatePinCallback
import callbacks.EnableAutoFillListener
import app.pin.ProcessPinInput
import callbacks.LoginCallback
import callbacks.LogoClickListener
import callbacks.LogoutCallback
import callbacks.LogoutListener
import callbacks.RemoveAllNotificationsCallback
import callbacks.ChangePinCallback
import callbacks.BiometryButtonListener
import callbacks.PinLogoutListener
import app.pin.HandlePinSubmit
import app.pin.OpenUrlFromNotificationFlow
import callbacks.ScheduleNotificationCallback
import app.pin.NotifyScreenshotListener
import callbacks.ScreenshotToggleCallback
import app.pin.PinSettingsAction
import app.pin.ResetPinState
import app.pin.CheckWebViewSupport
import callbacks.VerifyPinListener
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.ui.views.EnableAutoFillView
import com.elrilio.android.sdk.ui.views.PinScreen
import com.scottyab.rootbeer.RootBeerNative
import storage.DatabaseHolder
import common.InAppUpdateListener
import app.databinding.ViewPasswordManagerBinding
import core.AppUpdateChecker
import core.AutoFillRepository
import core.ClickHandler
import core.InAppUpdate
import core.InAppUpdateCallback
import app.ui.SettingsFrameClickListener
import app.ui.SettingsDialogClickListener
import app.ui.DebugOverlayView
import app.ui.LocalNotificationClickListener
import app.ui.CryptorPrefsClickListener
import app.ui.SettingsToggleClickListener
import app.ui.SettingsActionClickListener
import app.ui.SettingsFieldClickListener
import app.ui.RouteSelectionListener
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Arrays
import java.util.NoSuchElementException
import java.util.Scanner
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.api.AppInfo
import navigation.Routes
import notification.NotificationData
import notification.NotificationScheduler
import app.prefs.Preferences
import com.scottyab.rootbeer.RootBeer
import shared.AppModule
import android.webkit.WebChromeClient
import app.helpers.LanguageHelper

/**
 * Serves as the PinListener of its own pin component, which is registered at the end of onCreate;
 * the overridden members scanQrCode, isDeviceRooted, setTelemetryTags, isScreenshotEnabled and
 * onFinish are what that component calls back into.
 */
class MainActivity : AppCompatActivity(), PasswordManagerComponentWithPin.PinListener {

    /**
     * Coroutine scope on the main dispatcher, used by setTelemetryTags so evaluateJavascript runs
     * on the UI thread; it is cancelled in onDestroy, which also abandons any telemetry request
     * still waiting.
     */
    val scope = MainScope()

    companion object {
        // Deep-link paths that handleIntent accepts; a link path is compared after a leading slash
        // is added and any query is dropped.
        val allowedRoutes: List<String> =
            Arrays.asList("/login", "/register")
    }

    /**
     * Registered in onCreate, because result launchers must be registered before the activity is
     * started; scanQrCode launches the scanner through it.
     */
    lateinit var qrCodeScanLaunchResult: ActivityResultLauncher<Intent>
    lateinit var viewBinding: ActivityBinding
    lateinit var inAppUpdate: InAppUpdate
    /**
     * Holds the callback for the scan in progress; scanQrCode replaces it with each call, so only
     * the newest waiting coroutine is stored here.
     */
    var qrScanListener: ((ActivityResult) -> Unit)? = null

    /**
     * Order matters here: the window's secure flag is applied before setContentView, both bindings
     * are built before any listener is attached, and handleIntent runs only after the pin
     * component is fully wired, so the values it stores have a component to land on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gets its own AutoFillRepository instance, separate from the one shared below by the pin
        // and password manager components; its listener is unregistered in onDestroy.
        inAppUpdate = InAppUpdate(
            this, AutoFillRepository(
                applicationContext
            )
        )

        val rootView = layoutInflater.inflate(R.layout.activity_main, null, false)
        val rootLayout = rootView as FrameLayout
        // The binding is assembled by hand: each required child is looked up by ID, and a missing
        // one fails right away with an exception that names the resource, rather than surfacing
        // later as a null view.
        val pinComponentView = ViewBindings.findChildViewById<PasswordManagerComponentWithPin>(
            rootView,
            R.id.passwordManagerComponent
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                    rootView.resources.getResourceName(R.id.passwordManagerComponent)
        )
        viewBinding = ActivityBinding(rootLayout, rootLayout, pinComponentView)

        // Fires when the user toggles screenshots from the pin component; the choice is written
        // with commit = true, so it is on disk before the window flag changes.
        viewBinding.pinComponent.setEnableScreenshotListener {
            val preferencesHelper = Preferences.get(applicationContext)
            preferencesHelper.edit(commit = true) {
                putBoolean("screenshotEnabled", it)
            }

            // FLAG_SECURE blocks screenshots and screen recording of this window, so it is set
            // when screenshots are off and cleared when they are on.
            if (!it) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        // Applies the stored choice at startup; with no stored value the default false leaves
        // FLAG_SECURE set, so screenshots start blocked.
        val preferencesHelper = Preferences.get(applicationContext)
        val isScreenshotEnabled = preferencesHelper.getBoolean(
            "screenshotEnabled",
            false
        )

        if (!isScreenshotEnabled) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(viewBinding.root)

        // Set up the pin component and its inner views
        val pinComponent = viewBinding.pinComponent
        // This one repository instance is shared by the pin component, the inner password manager
        // component, its database holder, its web interface and the notification callbacks below.
        val pinOptions = AutoFillRepository(applicationContext)
        pinComponent.options = pinOptions
        pinComponent.mainActivity = this
        // Inflated without a parent; the resulting layout is attached to the pin component only
        // near the end of setup, through addView.
        val componentView = LayoutInflater.from(pinComponent.context)
            .inflate(R.layout.password_manager_component_with_pin, null, false)
        val enableAutoFillView = ViewBindings.findChildViewById<EnableAutoFillView>(
            componentView,
            R.id.enable_auto_fill_view
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                    componentView.resources.getResourceName(R.id.enable_auto_fill_view)
        )
        // Only checks that this view exists, so a layout without it fails here the same way as the
        // other required views.
        ViewBindings.findChildViewById<ImageView>(componentView, R.id.imageView2)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                        componentView.resources.getResourceName(R.id.imageView2)
            )
        val componentLayout = componentView as FrameLayout
        val passwordManagerComponent = ViewBindings.findChildViewById<PasswordManagerComponent>(
            componentView,
            R.id.password_manager_component
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                    componentView.resources.getResourceName(R.id.password_manager_component)
        )
        val pinScreen = ViewBindings.findChildViewById<PinScreen>(componentView, R.id.pin_screen)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                        componentView.resources.getResourceName(R.id.pin_screen)
            )
        pinComponent.viewBinding =
            ViewPasswordManagerBinding(componentLayout, enableAutoFillView, passwordManagerComponent, pinScreen)

        // Set up the web view hosting the web app
        passwordManagerComponent.options = pinOptions
        // The database holder is given the same options object as the component that owns it.
        passwordManagerComponent.databaseManager =
            DatabaseHolder(passwordManagerComponent.context, pinOptions)
        val notificationScheduler =
            NotificationScheduler(passwordManagerComponent.context.applicationContext)
        // The WebView is created in code rather than in the layout, then added as a child of the
        // password manager component.
        passwordManagerComponent.webView = WebView(passwordManagerComponent.context)
        passwordManagerComponent.webInterface =
            WebViewInterface(passwordManagerComponent.webView, pinOptions)
        passwordManagerComponent.addView(passwordManagerComponent.webView)
        val webInterface = passwordManagerComponent.webInterface
        webInterface.listener = pinComponent
        val webView = webInterface.webView
        // JavaScript plus DOM storage and database storage are on for the web app, while file,
        // content and cross-origin file URL access are off, mixed content is always refused and
        // the cache is bypassed.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webChromeClient = WebChromeClient()
        // Both JavaScript interfaces are added before loadUrl, because an interface added to a
        // WebView becomes visible to pages only from the next page load on.
        val promiseResolver = webInterface.promiseResolver
        val resolverWebView = webInterface.webView
        promiseResolver.webView = resolverWebView
        resolverWebView.addJavascriptInterface(promiseResolver, "NativePromiseResolver")
        webInterface.webView.addJavascriptInterface(webInterface, "Android")
        val cryptoAdapter = webInterface.cryptoAdapter
        // The crypto and storage adapters each receive their own pair of resolve and reject
        // callbacks, all bound to the same web interface.
        cryptoAdapter.resolveCallback = ResolveAdapter(webInterface)
        cryptoAdapter.rejectCallback = RejectAdapter(webInterface)
        val storageAdapter = webInterface.storageAdapter
        storageAdapter.resolveCallback = ResolveHandler(webInterface)
        storageAdapter.rejectCallback = RejectHandler(webInterface)
        // The web interface is set as the WebViewClient before loading, so the very first
        // navigation already goes through it.
        webInterface.webView.webViewClient = webInterface
        webInterface.webView.loadUrl("https://appassets.androidplatform.net/assets/webapp/index.html")
        // Events raised by the web app are routed to callbacks here; the three notification events
        // share one NotificationScheduler and the options object.
        passwordManagerComponent.webInterface.onAccountsUpdated = UpdateAccountsCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onCredentialsShared = LoginCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onClientLogout = LogoutCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onBiometryEnabled =
            BiometryRequestCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onScreenshotEnabledChanged =
            ScreenshotToggleCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onPinChanged =
            ChangePinCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onSaltStored =
            StoreSaltCallback(passwordManagerComponent)
        passwordManagerComponent.webInterface.onNotificationScheduled =
            ScheduleNotificationCallback(notificationScheduler, pinOptions)
        passwordManagerComponent.webInterface.onNotificationRemoved =
            SafeCounterUpdater(notificationScheduler, pinOptions)
        passwordManagerComponent.webInterface.onAllNotificationsRemoved =
            RemoveAllNotificationsCallback(notificationScheduler, pinOptions)

        // Listeners on the inner password manager component lead back to the pin component, which
        // owns the screen logic.
        pinComponent.viewBinding.passwordManagerComponent.setEnableScreenshotListener(
            NotifyScreenshotListener(pinComponent)
        )
        // Runs in the pin component's own coroutine scope rather than this activity's scope.
        pinComponent.coroutineScope.launch { CheckWebViewSupport(pinComponent).run() }
        pinComponent.pinModule = PinModule(pinComponent.context, pinComponent.options)
        pinComponent.viewBinding.passwordManagerComponent.setEnableBiometryListener(
            CompletePinSetup(pinComponent)
        )
        pinComponent.viewBinding.passwordManagerComponent.setLogoutListener(LogoutListener(pinComponent))
        pinComponent.viewBinding.passwordManagerComponent.changePinListener =
            HandlePinSubmit(pinComponent)

        // Configured as indeterminate and impossible to dismiss by back press or outside touch;
        // the builder is handed to the pin component to build from later.
        val progressDialogBuilder = ProgressDialog.Builder(pinComponent.context)
        progressDialogBuilder.indeterminateProgress = true
        progressDialogBuilder.progress = -2
        progressDialogBuilder.cancelable = false
        progressDialogBuilder.canceledOnTouchOutside = false
        pinComponent.progressDialogBuilder = progressDialogBuilder

        pinComponent.viewBinding.pinScreen.setLogoutListener(PinLogoutListener(pinComponent))
        pinComponent.viewBinding.pinScreen.setVerifyPinListener(VerifyPinListener(pinComponent))
        pinComponent.viewBinding.pinScreen.apply {
            biometryListener = BiometryButtonListener(pinComponent)
            setLogoClickListener(LogoClickListener())
        }
        pinComponent.viewBinding.pinScreen.setCreatePinListener(CreatePinCallback(pinComponent))
        pinComponent.viewBinding.pinScreen.setSettingsButtonListener(PinSettingsAction(pinComponent))

        pinComponent.viewBinding.enableAutoFillView.apply {
            enableAutoFillListener = EnableAutoFillListener(pinComponent)
            skipListener = ResetPinState(pinComponent)
            learnMoreListener = ProcessPinInput(pinComponent)
        }

        // The settings button on the PIN screen appears only when debug settings are enabled in
        // the options.
        pinComponent.viewBinding.pinScreen.setSettingsVisibility(pinComponent.options.isDebugSettingsEnabled())

        // Attaches the inner layout inflated above, so the pin component shows it from now on.
        pinComponent.addView(pinComponent.viewBinding.root)

        // The debug overlay is only built when the options enable it, and it is added on top of
        // the pin component's existing content.
        if (pinComponent.options.isDebugOverlayEnabled()) {
            val debugOverlay = DebugOverlayView(pinComponent.context)
            val pwmComponent = pinComponent.viewBinding.passwordManagerComponent
            val overlayOptions = pinComponent.options

            // Inside this apply block the overlay is the closest receiver, so viewBinding and
            // context refer to the overlay's own members, not to this activity's binding.
            debugOverlay.apply {

                this.pwmComponent = pwmComponent

                // Feeds the route spinner with every entry of Routes.ALL; the selection is handled
                // by RouteSelectionListener.
                val adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    Routes.ALL
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                viewBinding.routesSpinner.adapter = adapter
                viewBinding.routesSpinner.onItemSelectedListener =
                    RouteSelectionListener(debugOverlay)
                viewBinding.testOauthButton.setOnClickListener(ClickAction(1, pwmComponent))
                viewBinding.hidePinScreenButton.setOnClickListener(DebugOverlayView::acknowledge)
                viewBinding.emulateBackButton.setOnClickListener(SettingsFrameClickListener(pwmComponent, 0))
                viewBinding.logoutButton.setOnClickListener(ClickHandler(2, pwmComponent))
                viewBinding.getSharedPrefKeysButton.setOnClickListener(
                    CryptorPrefsClickListener(debugOverlay, overlayOptions)
                )
                viewBinding.loginButton.setOnClickListener(SettingsActionClickListener(debugOverlay, 2))
                viewBinding.resumeWebViewButton.setOnClickListener(SettingsDialogClickListener(1, pwmComponent))
                viewBinding.isLoggedInButton.setOnClickListener(SettingsFieldClickListener(debugOverlay, 1))
                viewBinding.getCurrentScreenButton.setOnClickListener(SettingsToggleClickListener(debugOverlay, 2))
                viewBinding.resetReviewCountButton.setOnClickListener(ClickAction(2, debugOverlay))
                viewBinding.setRegionUsButton.setOnClickListener(SettingsActionClickListener(debugOverlay, 0))
                viewBinding.setPairingIdButton.setOnClickListener(SettingsDialogClickListener(0, debugOverlay))
                viewBinding.masterPasswordButton.setOnClickListener(SettingsFieldClickListener(debugOverlay, 0))
                viewBinding.isLoginTokenAvailableButton.setOnClickListener(SettingsToggleClickListener(debugOverlay, 1))
                // Sample notification for the schedule button: title, content, a 0L value and the
                // route /settings.
                val notificationData = NotificationData(
                    "Title",
                    "Content",
                    0L,
                    "/settings"
                )
                viewBinding.scheduleNotificationButton.setOnClickListener(
                    LocalNotificationClickListener(debugOverlay, notificationData, overlayOptions)
                )
            }
            // Runs after the apply block, once the overlay's listeners are attached.
            debugOverlay.showRootStatus()
            debugOverlay.viewBinding.rootEmulator.setOnClickListener(SettingsActionClickListener(debugOverlay, 1))
            // Replaces the click listener set on this same button inside the apply block, because
            // a view keeps only one click listener.
            debugOverlay.viewBinding.hidePinScreenButton.setOnClickListener(ClickHandler(1, pinComponent))
            pinComponent.addView(debugOverlay)
        }

        // Registered before handleIntent and the result launcher; the listener registration is the
        // last step of onCreate.
        viewBinding.pinComponent.setActivityResultHandler(this)

        handleIntent(intent)

        qrCodeScanLaunchResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Every scanner result is handed to ActionCallback along with this activity.
            ActionCallback(7, this).onActivityResult(it)
        }

        viewBinding.pinComponent.setListener(this)
    }

    /**
     * Handles an intent delivered to the running activity through the same path as at launch,
     * before the superclass call.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Always overwrites urlFromIntent and loginFromAutoFill, even with null or false, so values
     * from an older intent do not carry over. The later steps can replace urlFromIntent again: a
     * captured account sets /account-details and an allowed deep link sets its own route.
     */
    fun handleIntent(intent: Intent) {
        val isAutoFill = intent.getBooleanExtra("AUTO_FILL_LOGIN", false)
        val isLogout = intent.getBooleanExtra("HANDLE_LOGOUT", false)
        val redirectUrl = intent.getStringExtra("redirectUrl")
        val accountUrl = intent.getStringExtra("accountUrl");
        val capturedAccountLogin = intent.getStringExtra("username");
        val capturedAccountPassword = intent.getStringExtra("password");
        // String interpolation gives the text null when the intent has no data, so the prefix test
        // below never sees a null.
        val intentData = "${intent.data}"


        viewBinding.pinComponent.urlFromIntent = redirectUrl
        viewBinding.pinComponent.loginFromAutoFill = isAutoFill

        // Completes a pending SSO sign-in when the incoming data starts with the expected redirect
        // prefix. The coroutine receives the full data string, and both fields are cleared so the
        // same continuation is never resumed twice.
        viewBinding.pinComponent.apply {
            val redirectPrefix = ssoRedirectUrl
            if (redirectPrefix != null && intentData.startsWith(redirectPrefix)) {
                ssoContinuation?.resume(intentData)
                ssoContinuation = null
                ssoRedirectUrl = null
            }
        }

        if (isLogout) {
            viewBinding.pinComponent.resetScreen()
        }

        // Both the password and the account URL must be present; a missing username becomes an
        // empty string in the token.
        if (capturedAccountPassword != null && accountUrl != null) {
            viewBinding.pinComponent.apply {
                fromCaptureFlow = true
                capturedAccount = SessionToken(
                    capturedAccountLogin ?: "",
                    capturedAccountPassword,
                    accountUrl
                )
                urlFromIntent = "/account-details"
            }
        }

        // Any parsing exception here, such as a data URI without a double slash, which makes index
        // 1 out of range, is logged and reported to Sentry when it is enabled, and is not passed
        // on to the caller.
        try {
            intent.data?.let {

                val route = intent.data.toString().split("//")[1]
                val routeStripped = route.split("?")[0]
                if (!allowedRoutes.contains("/$routeStripped")) {
                    Log.v("INVALID_ROUTE", it.toString())
                    // This return leaves handleIntent itself, not just the let block, keeping
                    // whatever urlFromIntent the earlier steps set.
                    return

                }
                viewBinding.pinComponent.urlFromIntent = route
            }
        } catch (e: Exception) {
            Log.e("Exception", e.message, e);
            if (Sentry.isEnabled()) {
                Sentry.captureException(e);
            }

        }
    }

    /**
     * Turns one scanner result into the outcome of the suspended scanQrCode call: RESULT_OK
     * resumes with the result's data string, which may be null, and any other code resumes with an
     * exception. A continuation may be resumed only once, so each instance serves a single scan.
     */
    private class QrScanResultCallback(
        private val continuation: Continuation<String?>
    ) : Function1<ActivityResult, Unit> {
        override fun invoke(it: ActivityResult) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data
                continuation.resume(data?.dataString)
            } else {
                continuation.resumeWithException(Exception("QR Scanner exception"))
            }
        }
    }

    /**
     * Suspends until the stored callback resumes the continuation. The scanner activity is
     * launched first, and then the callback is stored in qrScanListener.
     */
    override suspend fun scanQrCode(): String? = suspendCoroutine { continuation ->
        val intent = Intent(this@MainActivity, QrCodeScannerActivity::class.java)
        qrCodeScanLaunchResult.launch(intent)
        qrScanListener = QrScanResultCallback(continuation)
    }

    /**
     * Runs the checks from the least to the most costly in a fixed order and returns true at the
     * first one that reports root, so the later checks, including the ones that spawn processes or
     * load native code, run only when all earlier ones are negative.
     */
    override fun isDeviceRooted(): Boolean {

        val rootChecker = RootBeer(applicationContext)

        if (rootChecker.detectRootManagementApps()) {
            return true
        }

        val suPaths = ArrayList<String>()
        // The su path list from AppModule is copied into a list and then back into an array for
        // the dangerous-app check.
        suPaths.addAll(Arrays.asList(*AppModule.SU_PATHS))
        if (rootChecker.detectPotentiallyDangerousApps(suPaths.toTypedArray())) {
            return true
        }

        if (rootChecker.checkForBinary("su")) {
            return true
        }

        if (checkDangerousProps()) {
            return true
        }

        if (checkMountPoints()) {
            return true
        }

        if (detectDebugBuildTags()) {
            return true
        }

        if (checkSuExistence()) {
            return true
        }

        if (detectSUNative()) {
            return true
        }

        if (rootChecker.checkForBinary("magisk")) {
            return true
        }
        return false
    }

    private fun detectDebugBuildTags(): Boolean {
        val tags = Build.TAGS
        // Build.TAGS can be null, which counts as not rooted.
        return tags != null && tags.contains("test-keys")
    }


    /**
     * Runs getprop and scans every output line for each listed key; a line counts as a hit when it
     * contains both the key and the bad value in brackets, so [ro.secure]: [0] matches while
     * [ro.secure]: [1] does not. All hits are logged before the result is returned.
     */
    private fun checkDangerousProps(): Boolean {
        val dangerousProps = HashMap<String, String>()
        dangerousProps["ro.debuggable"] = "1"
        dangerousProps["ro.secure"] = "0"
        var lines: Array<String>? = null
        try {
            val process = Runtime.getRuntime().exec("getprop")
            val inputStream = process.inputStream
            if (inputStream != null) {
                // The \A delimiter makes next() return the whole stream as one token; empty output
                // raises NoSuchElementException, which is caught and leaves lines null, so the
                // result is false.
                lines = Scanner(inputStream).use { it.useDelimiter("\\A").next() }
                    .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            }
            process.destroy()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }
        var result = false
        if (lines != null) {
            for (line in lines) {
                for (key in dangerousProps.keys) {
                    if (line.contains(key)) {
                        val badValue = "[" + dangerousProps[key] + "]"
                        if (line.contains(badValue)) {
                            AppModule.logInfo("$key = $badValue detected!")
                            result = true
                        }
                    }
                }
            }
        }
        return result
    }


    /**
     * Runs mount and reports true when any path from AppModule.MOUNT_NAMES is mounted with the rw
     * option; a process or read failure leaves data null and gives false.
     */
    private fun checkMountPoints(): Boolean {
        var reason = false
        var data: Array<String>? = null
        try {
            val process = Runtime.getRuntime().exec("mount")
            val inputStream = process.inputStream
            if (inputStream != null) {
                data = Scanner(inputStream).use { it.useDelimiter("\\A").next() }
                    .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            }
            process.destroy()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }
        if (data != null) {
            for (line in data) {
                // Field positions depend on the platform's mount output. Up to Marshmallow the
                // mount point is field 1 and the options are field 3, so a line needs at least 4
                // fields; later the fields are 2 and 5, and at least 6 are needed.
                var offset = 2
                var options = 5
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    options = 3
                    offset = 1
                }
                val args = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // Lines with too few fields are logged and skipped rather than indexed, which
                // would throw.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && args.size < 4 || Build.VERSION.SDK_INT > Build.VERSION_CODES.M && args.size < 6) {
                    AppModule.logError(
                        "Error formatting mount line: $line"
                    )
                } else {
                    val mountPoint = args[offset]
                    var mountOptions = args[options]
                    for (path in AppModule.MOUNT_NAMES) {
                        if (mountPoint.equals(path, ignoreCase = true)) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                // On newer versions the options are wrapped in parentheses, so a
                                // field such as (rw,seclabel) is stripped to rw,seclabel before it
                                // is split on commas.
                                mountOptions = mountOptions.replace("(", "").replace(")", "")
                            }
                            val opts = mountOptions.split(",".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            for (opt in opts) {
                                if (opt.equals("rw", ignoreCase = true)) {
                                    AppModule.logInfo(
                                        path
                                                + " path is mounted with rw permissions! "
                                                + line
                                    )
                                    reason = true
                                    // Stops scanning this mount's options after the first rw,
                                    // although other paths and lines are still checked.
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        return reason
    }

    /**
     * Runs which su and treats any line of output as proof that su is on the path; every failure,
     * including an exec error, counts as not rooted, and the process is destroyed on every path
     * out of the method.
     */
    private fun checkSuExistence(): Boolean {
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val inputStream = process.inputStream
            val inReader = InputStreamReader(inputStream)
            val inputBufferedReader = BufferedReader(inReader)
            return inputBufferedReader.readLine() != null
        } catch (t: Throwable) {
            return false
        } finally {
            if (process != null) {
                process.destroy()
            }
        }
    }

    /**
     * Without the native library this check cannot run, so it reports false and leaves the verdict
     * to the other checks.
     */
    private fun detectSUNative(): Boolean {
        if (!RootBeerNative().wasNativeLibraryLoaded()) {
            AppModule.logError("We could not load the native library to test for root")
            return false
        }

        // Appends su directly to each entry, so an entry such as /system/bin/ becomes
        // /system/bin/su; entries are expected to end with a separator.
        val paths = AppModule.binaryPaths().map {
            "${it}su"
        }.toTypedArray()

        val rootBeerNative = RootBeerNative()
        return try {
            rootBeerNative.setLogDebugMessages(true)
            // A positive count from the native check means su was found; a link error while
            // calling it counts as not rooted.
            rootBeerNative.checkForRoot(paths) > 0
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    /**
     * Returns at once; the coroutine asks the web app for its telemetry data, suspends until
     * EnvironmentCallback resumes it with an AppInfo, then sets four Sentry tags from it.
     */
    override fun setTelemetryTags() {
        scope.launch {
            val webInterface =
                viewBinding.pinComponent.viewBinding.passwordManagerComponent.webInterface
            val appInfo: AppInfo = suspendCoroutine { cont ->
                webInterface.webView.evaluateJavascript("window.getTelemetryData()", EnvironmentCallback(cont))
            }
            Sentry.setTag("webViewBranch", appInfo.getPackageName())
            Sentry.setTag("webViewEnvironment", appInfo.getEnvironment())
            Sentry.setTag("webViewVersion", appInfo.getVersionName())
            Sentry.setTag("apiVersion", appInfo.getVersionCode().toString())
        }
    }

    /**
     * Reads the same key and default as onCreate, so with no stored value screenshots are reported
     * as disabled.
     */
    override suspend fun isScreenshotEnabled(): Boolean {
        val preferencesHelper = Preferences.get(applicationContext)
        return preferencesHelper.getBoolean("screenshotEnabled", false)
    }

    /**
     * The superclass is never called, so the default back handling never finishes the activity
     * here. Back is consumed by the capture flow, by PIN screen states, or is passed on to the web
     * app.
     */
    override fun onBackPressed() {
        // Inside this block viewBinding refers to the pin component's inner binding, not to this
        // activity's.
        viewBinding.pinComponent.apply {
            if (fromCaptureFlow) {
                // The injected style element carries a fixed ID; if one already exists it is
                // removed and added again, so repeated back presses never stack duplicate styles.
                viewBinding.passwordManagerComponent.webView.evaluateJavascript(
                    "var style = document.createElement('style'); style.innerHTML = '.navigation-top-navbar-wrapper{ display: block; } .navigation-content{ height: reset; }'; style.id = 'android-navigation-disabler';if(!document.getElementById('android-navigation-disabler')){document.head.appendChild(style);}else{document.head.removeChild(document.getElementById(\"android-navigation-disabler\"));document.head.appendChild(style);}",
                    null
                )
                viewBinding.passwordManagerComponent.webInterface.redirectToRoute(
                    "/accounts"
                )
                // Leaves the capture flow, drops any pending SSO continuation without resuming it,
                // and closes the task.
                fromCaptureFlow = false
                ssoContinuation = null
                mainActivity.finishAndRemoveTask()
                return
            }

            val containerBinding = viewBinding
            if (containerBinding.pinScreen.visibility == View.VISIBLE) {
                when (containerBinding.pinScreen.screenType) {
                    // On the PIN re-entry screen, back only resets the entry and its attempt count
                    // and stays on the same screen.
                    PinScreen.ScreenType.REENTER -> {
                        containerBinding.pinScreen.apply {
                            reset()
                            resetAttemptCount()
                        }
                        return
                    }
                    else -> {
                    }
                }

                // Both flags lead to the same screen with the input and attempt count cleared; the
                // pending flag is checked first.
                if (pendingScreenReturn) {
                    containerBinding.pinScreen.apply {
                        resetAttemptCount()
                        clearKeyboardInput()
                    }
                    showScreen(2)
                    return
                }
                if (diagnosticsFlag) {
                    containerBinding.pinScreen.apply {
                        clearKeyboardInput();
                        resetAttemptCount();
                    }
                    showScreen(2)
                    return;
                }
            }
            // Every other back press goes to the web app's handler; the result of the call is
            // ignored.
            viewBinding.passwordManagerComponent.webInterface.webView.evaluateJavascript(
                "window.callWhenNativeBackButton()",
                NoOpJsCallback()
            )
        }
    }

    /**
     * When a recreation is pending, the flag is cleared and the WebView is left alone instead of
     * being destroyed. Otherwise the WebView is detached and destroyed; either way the coroutine
     * scope is cancelled and the update listener unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewBinding.pinComponent.let {
            if (it.recreatePending) {
                it.recreatePending = false
            } else {
                it.viewBinding.passwordManagerComponent.apply {
                    removeAllViews()
                    webView.destroy()
                }
            }
        }
        scope.cancel()
        inAppUpdate.updateManager.unregisterListener(inAppUpdate)
    }

    /**
     * An empty language from LanguageHelper keeps the system context; any other value wraps the
     * context before the activity uses it.
     */
    override fun attachBaseContext(base: Context) {
        val language = LanguageHelper.getLanguage(base)
        super.attachBaseContext(
            if (language.isEmpty()) base else LanguageHelper.wrap(
                base,
                language
            )
        )
    }

    /**
     * Switches to screen 1 unless the current screen is 3, and stamps the pause time only when a
     * user name is stored. A value of 0 means onResume will never demand the PIN on timeout.
     */
    override fun onPause() {
        super.onPause()

        viewBinding.pinComponent.apply {
            if (currentScreen != 3) {
                showScreen(1)
            }
            lastPressTime = if (pinModule.storedUserName() != null) {
                System.currentTimeMillis()
            } else {
                0L
            }
        }
    }

    /**
     * Only the capture flow closes the task here; in every other case only the log line runs.
     */
    override fun onFinish() {
        viewBinding.pinComponent.apply {
            if (fromCaptureFlow) {
                fromCaptureFlow = false
                finishAndRemoveTask()
            }
        }
        Log.d("Logout", "Handle  Logout")
    }

    /**
     * Hides the action bar once the activity's setup is complete.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        supportActionBar?.hide()
    }

    /**
     * A pending SSO continuation is cancelled here. When the SSO redirect itself brings the
     * activity back, onNewIntent runs before onResume, and handleIntent has already resumed and
     * cleared it, so only sign-ins that never completed are cancelled.
     */
    override fun onResume() {
        super.onResume()

        try {
            if (viewBinding.pinComponent.ssoContinuation != null) {
                viewBinding.pinComponent.apply {
                    ssoContinuation?.resumeWithException(
                        Exception("canceled")
                    )
                    ssoContinuation = null
                    ssoRedirectUrl = null
                }
            }

            // Update checks run on every resume; their failures are logged and reported but never
            // stop the screen choice below.
            val onUpdateInfo = InAppUpdateCallback(inAppUpdate)
            inAppUpdate.updateManager.appUpdateInfo.addOnSuccessListener { onUpdateInfo(it) }
            inAppUpdate.updateManager.appUpdateInfo.addOnFailureListener(InAppUpdateListener(inAppUpdate))

            AppUpdateChecker.check(this)
        } catch (e: Exception) {
            Log.e("Exception", e.message, e);
            if (Sentry.isEnabled()) {
                Sentry.captureException(e);
            }
        }

        viewBinding.pinComponent.apply {
            val pressTime = lastPressTime
            // With a pause stamped at time P and a timeout T, resuming after P + T shows screen 3
            // once checkPinModule has run; resuming earlier, or with no stamp, falls through to
            // the SSO cases below.
            val timeout = PasswordManagerComponentWithPin.PIN_TIMEOUT_MILLIS + pressTime

            if (pressTime > 0 && System.currentTimeMillis() > timeout) {
                checkPinModule()
                showScreen(3)
            } else if (!ssoInProgress) {
                showProgressDialog()
            } else {
                // Only when the timeout has not passed and ssoInProgress is set does the component
                // get notified of the resume and the URL-from-notification flow start.
                showScreen(2)
                viewBinding.passwordManagerComponent.notifyResume()
                coroutineScope.launch { OpenUrlFromNotificationFlow(this@apply).run() }
            }
        }
    }
}
