/*
 * Hosts a password manager web view, a PIN screen and an autofill-enable overlay in one
 * FrameLayout, and implements NativeBridge so the web app can call native code for clipboard,
 * autofill, locale, downloads, SSO and biometry. When credentials arrive, the PIN screen is
 * configured and PinSetupFlow runs. Later, checkPinModule shows the PIN screen and can start a
 * biometric prompt. A successful prompt decrypts the stored PIN and passes it to verifyPin, which
 * shows a progress dialog and runs VerifyPinFlow. showScreen decides which child view is visible,
 * and the progressDialog field stays non-null while a dialog is on screen, so repeated show or
 * verify calls are ignored. The host must set the lateinit fields (options, mainActivity,
 * pinModule, listener, viewBinding, progressDialogBuilder and the result handlers) before any
 * bridge call that uses them.
 */
package com.elrilio.android.sdk

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import app.pin.PinModule
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.api.ClientOptions
import app.api.NativeBridge
import autofill.AutofillHelper
import app.biometry.BiometryResultCallback
import app.crypto.EncryptedPrefsFactory
import app.databinding.ViewPasswordManagerBinding
import app.dialogs.ProgressDialog
import web.FileChooserChromeClient
import app.helpers.LanguageHelper
import app.model.LoginCredentials
import app.model.MobileSettings
import app.model.FileDownload
import app.model.SessionToken
import app.pin.BiometricAuthCallback
import app.pin.OpenUrlFromNotificationFlow
import app.pin.PinSetupFlow
import app.pin.VerifyPinFlow
import app.prefs.Preferences
import app.results.ActivityResultHandlers
import app.security.BiometryHelper
import app.ui.BiometryPromptDialog
import app.util.AppModule
import com.elrilio.android.R
import com.google.android.material.snackbar.Snackbar
import com.elrilio.android.sdk.ui.views.PinScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

/**
 * Reading any lateinit field before the host has assigned it throws
 * UninitializedPropertyAccessException, so the host has to finish wiring this view before the web
 * app can call into it.
 */
class PasswordManagerComponentWithPin constructor(context: Context, attr: AttributeSet?) : FrameLayout(context, attr, 0), NativeBridge {
    /**
     * Flows launched from this scope start on the main dispatcher, so blocking work inside them
     * has to switch context, as scanQrCode does.
     */
    val coroutineScope = MainScope()
    lateinit var options: ClientOptions
    lateinit var mainActivity: FragmentActivity
    lateinit var pinModule: PinModule
    /**
     * Cleared only through dismissPinDialog, which handles both enableBiometry and handleBack.
     */
    var pinDialog: BiometryPromptDialog? = null
    var lastPressTime = 0L
    /**
     * Set by onPinSkipped and cleared by onCredentialsReceived. While it is true, checkPinModule
     * shows the web screen instead of asking for the PIN.
     */
    private var pinCancelled = false
    /**
     * Arms the two-press exit window used by tryToCloseApp.
     */
    private var backPressedOnce = false
    lateinit var progressDialogBuilder: ProgressDialog.Builder
    /**
     * A non-null value means a dialog is on screen. verifyPin and showProgressDialog check it
     * first, so a second call made while one is showing does nothing.
     */
    var progressDialog: ProgressDialog? = null
    var diagnosticsFlag = false
    lateinit var activityResultHandlers: ActivityResultHandlers
    @JvmField
    var loginFromAutoFill = false
    /**
     * When set, the next handleBack consumes it and goes back to the web screen with a refresh,
     * skipping the keyguard check.
     */
    var pendingScreenReturn = false
    @JvmField
    var capturedAccount: SessionToken? = null
    @JvmField
    var enableScreenshotListener: ((Boolean) -> Unit)? = null
    @JvmField
    var fromCaptureFlow = false
    private lateinit var listener: PinListener
    lateinit var viewBinding: ViewPasswordManagerBinding

    private var usernameFromIntent: String? = null
    @JvmField
    var urlFromIntent: String? = null

    fun setUsernameFromIntent(username: String?) {
        this.usernameFromIntent = username
    }

    fun setUrlFromIntent(url: String?) {
        this.urlFromIntent = url
    }
    @JvmField
    var ssoContinuation: Continuation<String>? = null
    @JvmField
    var ssoRedirectUrl: String? = null
    var ssoInProgress = false
    var recreatePending = false
    /**
     * Starts as SCREEN_BLANK and is then updated by every showScreen call, including calls with
     * values it does not recognise.
     */
    var currentScreen = SCREEN_BLANK

    fun setSsoContinuation(continuation: Continuation<String>?) {
        this.ssoContinuation = continuation
    }

    fun setSsoRedirectUrl(redirectUrl: String?) {
        this.ssoRedirectUrl = redirectUrl
    }

    fun setLoginFromAutoFill(loginFromAutoFill: Boolean) {
        this.loginFromAutoFill = loginFromAutoFill
    }

    fun getCapturedAccount(): SessionToken? {
        return capturedAccount
    }

    fun setCapturedAccount(capturedAccount: SessionToken?) {
        this.capturedAccount = capturedAccount
    }

    fun getEnableScreenshotListener(): ((Boolean) -> Unit)? {
        return enableScreenshotListener
    }

    fun setEnableScreenshotListener(enableScreenshotListener: ((Boolean) -> Unit)?) {
        this.enableScreenshotListener = enableScreenshotListener
    }

    fun setFromCaptureFlow(fromCaptureFlow: Boolean) {
        this.fromCaptureFlow = fromCaptureFlow
    }

    fun getListener(): PinListener {
        return listener
    }

    fun setListener(listener: PinListener) {
        this.listener = listener
    }

    fun getUsernameFromIntent(): String? {
        return usernameFromIntent
    }

    fun getUrlFromIntent(): String? {
        return urlFromIntent
    }

    fun getSsoContinuation(): Continuation<String>? {
        return ssoContinuation
    }

    fun getSsoRedirectUrl(): String? {
        return ssoRedirectUrl
    }

    override fun onResume() {
        // Nothing to do
    }

    /**
     * Moves the listener's suspending scan onto the Default dispatcher. A null result, meaning no
     * code was obtained, is passed through unchanged.
     */
    override suspend fun scanQrCode(): String? = withContext(Dispatchers.Default) {
        getListener().scanQrCode()
    }

    /**
     * The clip label is the localized title formatted with the app name. The same title goes to
     * ClearClipboardTask, which empties the clipboard later.
     */
    override fun copyToClipboard(text: String, timer: Long?) {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val title = resources.getString(
            R.string.ENABLE_AUTOFILL_TITLE,
            resources.getString(R.string.app_name)
        )

        // The timer value is in milliseconds. Null, zero or a negative value schedules no
        // clearing; 30000 clears after 30 seconds. Each scheduled clear creates its own
        // java.util.Timer with its own background thread.
        if (timer != null && timer > 0) {
            Timer().schedule(ClearClipboardTask(clipboard, title), timer)
        }

        val clip = ClipData.newPlainText(title, text)

        // Both branches set the same IS_SENSITIVE extra, so API 24 and above mark the clip as
        // sensitive and the system can hide its preview. Below 24 the clip is set without the
        // flag.
        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 33) {
            clip.description.extras =
                PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
        }

        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13 (TIRAMISU) and above
            clip.description.extras =
                PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
        }

        clipboard.setPrimaryClip(clip)
    }

    /**
     * Marks an SSO exchange as in progress before the notification URL flow starts on the main
     * scope.
     */
    override fun onWebAppLoaded(url: String) {
        getListener().setTelemetryTags()
        ssoInProgress = true
        coroutineScope.launch {
            OpenUrlFromNotificationFlow(this@PasswordManagerComponentWithPin).run()
        }
    }

    override fun enableAutoCapturing() {
        // commit writes synchronously, so the refresh on the next line already sees the new value
        // that getMobileSettings reads.
        context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
            .edit()
            .putBoolean("PREFERENCES_AUTO_CAPTURING", true)
            .commit()
        viewBinding.passwordManagerComponent.refresh()
    }

    override fun onLoginFailed() {
        dismissProgressDialog()
        showScreen(SCREEN_WEB)
    }

    override fun disableAutoCapturing() {
        // Writes false to the auto-capturing flag. Like enableAutoCapturing, it uses a synchronous
        // commit before the refresh.
        context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
            .edit()
            .putBoolean("PREFERENCES_AUTO_CAPTURING", false)
            .commit()
        viewBinding.passwordManagerComponent.refresh()
    }

    override fun enableAutofill() {
        // Starts the activity result launch that ActivityResultHandlers holds pending.
        activityResultHandlers.launchPending()
    }

    override fun disableAutofill() {
        // Below API 26 this does nothing, not even a refresh, because the autofill framework
        // starts at that level.
        if (Build.VERSION.SDK_INT >= 26) {
            AutofillHelper.disableAutofill(context)
            viewBinding.passwordManagerComponent.refresh()
        }
    }

    override fun setDiagnostics(enabled: Boolean) {
        val editor = Preferences.get(context).edit()
        editor.putBoolean("isDiagnosticsEnabled", enabled)
        // Synchronous write of the flag that getMobileSettings reports, which defaults to false
        // when it was never written.
        editor.commit()
    }

    /**
     * Applies the locale to the activity's base context, tears down the web view and its children,
     * then recreates the activity. recreatePending marks the next setup as coming from this
     * recreation.
     */
    override fun changeLocale(locale: String) {
        LanguageHelper.setLocale(mainActivity.baseContext, locale)
        viewBinding.passwordManagerComponent.run {
            removeAllViews()
            webView.destroy()
        }

        recreatePending = true
        mainActivity.recreate()
    }

    /**
     * Prepares a create-document picker for the file. The bytes are stored on the result handlers
     * before the launch so the handler can write them once the user picks a location.
     */
    override fun downloadFile(data: FileDownload) {
        val results = activityResultHandlers
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                type = data.mimeType
                putExtra(Intent.EXTRA_TITLE, data.fileName)

                if (Build.VERSION.SDK_INT >= 26) {
                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS)
                }
            }

            // PDF content is expected as base64 and decoded, so "aGk=" becomes the two bytes for
            // "hi". Every other MIME type is treated as text and encoded as UTF-8.
            results.fileBytes = if (data.mimeType == "application/pdf") {
                Base64.decode(data.content, Base64.DEFAULT)
            } else {
                data.content.toByteArray(Charset.forName("utf-8"))
            }

            results.createDocumentLauncher.launch(intent)
        } catch (ex: Exception) {
            // Any failure, such as invalid base64 or no activity able to handle the intent, is
            // reported to the error reporter and the picker is not shown.
            results.errorReporter.captureException(ex)
        }
    }

    /**
     * Converts the resource-qualifier form "es-rMX" to the tag "es-MX". Every other locale string
     * is returned as stored.
     */
    override fun getLocale(): String {
        val locale = LanguageHelper.getLocale(context)
        return if (locale == "es-rMX") "es-MX" else locale
    }

    /**
     * If the debug key exists, its stored value wins even when false, and the listener is never
     * asked. Only when the key is absent does the listener decide.
     */
    override fun isRooted(): Boolean {
        val sharedPreferences = Preferences.get(context)
        val debugRooted = if (sharedPreferences.contains("DEBUG_isDeviceRooted")) {
            sharedPreferences.getBoolean("DEBUG_isDeviceRooted", false)
        } else {
            null
        }
        return debugRooted
            ?: getListener().isDeviceRooted()
    }

    /**
     * The first call shows a toast and opens a 2000 ms window. A second call inside that window
     * finishes the activity. After the window ends, the flag resets and the cycle starts again.
     */
    override fun tryToCloseApp() {
        if (backPressedOnce) {
            mainActivity.finish()
        } else {
            backPressedOnce = true
            Toast.makeText(context, R.string.PRESS_BACK_TO_EXIT, Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    backPressedOnce = false
                }
                , 2000
            )
        }
    }

    override fun disableBiometry() {
        deleteBiometryKey()
        viewBinding.passwordManagerComponent.refresh()
    }

    override fun clearSession() {
        getListener().onFinish()
    }

    /**
     * Returns the current account and clears it, so a second call returns null until a new account
     * is captured.
     */
    override fun takeCapturedAccount() = capturedAccount.also {
        capturedAccount = null
    }

    override fun finishCaptureFlow() {
        mainActivity.finishAndRemoveTask()
    }

    /**
     * Reports false below API 23, where KeyguardManager.isDeviceSecure is not available.
     */
    override fun isDeviceSecure(): Boolean {
        return if (Build.VERSION.SDK_INT >= 23) {
            val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            manager.isDeviceSecure
        } else {
            false
        }
    }

    override suspend fun authenticateWithSSOWindow(secretUrl: String, redirectUrl: String): String {
        // The sign-in page redirects back into the app through its own URL scheme instead of https
        val tempSecretUrl = secretUrl.replace("redirect_url=https", "redirect_url=examplepwm")
        // Only the exact text "redirect_url=https" is rewritten, so "redirect_url=https%3A%2F%2Fx"
        // becomes "redirect_url=examplepwm%3A%2F%2Fx". The redirectUrl replace on the next line
        // swaps every "https" in that string.
        val parsedUrl = Uri.parse(tempSecretUrl)
        ssoRedirectUrl = redirectUrl.replace("https", "examplepwm")

        val customTabsIntent = CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()

        // The continuation is stored before the Custom Tab opens, so a redirect handler can resume
        // it. If nothing ever resumes it, this call stays suspended.
        return suspendCoroutine { cont ->
            ssoContinuation = cont
            customTabsIntent.launchUrl(context, parsedUrl)
        }
    }

    override suspend fun getMobileSettings(): MobileSettings {
        val isAutofillEnabled = AutofillHelper.isAutofillEnabled(context)
        // Auto-capturing defaults to true when never written, unlike the diagnostics flag, which
        // defaults to false.
        val isAutoCapturing = context.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_MULTI_PROCESS)
            .getBoolean("PREFERENCES_AUTO_CAPTURING", true)
        val isAutofillSupported = AutofillHelper.isAutofillSupported(context)

        // biometry
        options.flush()
        // Biometry counts as enabled when the encrypted entry exists, whatever its value.
        val isEnabled = EncryptedPrefsFactory.readEncryptedString(
            context,
            "60692eb6-e2ea-11eb-8d34-00155d66b226",
            "cryptor_prefs"
        ) != null

        // Turns the BiometricManager code into the string sent to the web app. Any other code, for
        // example an unsupported status, becomes "unknown".
        val biometryStatus = when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not-enrolled"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware-not-available"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no-hardware"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security-vulnerability"
            else -> "unknown"
        }

        val isScreenshotEnabled = getListener().isScreenshotEnabled()

        var isDeviceSecure = false
        if (Build.VERSION.SDK_INT >= 23) {
            val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            isDeviceSecure = manager?.isDeviceSecure ?: false
        }

        return MobileSettings(
            biometryStatus,
            isEnabled,
            isAutofillEnabled,
            isAutofillSupported,
            isAutoCapturing,
            isDeviceSecure,
            isScreenshotEnabled,
            Preferences.get(context).getBoolean("isDiagnosticsEnabled", false),
        )
    }

    override fun openSecuritySettings(screenName: String) {
        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * Resets the PIN attempt count and the skip flag, then shows the web screen. A null
     * credentials value only shows an error snackbar, but PinSetupFlow is launched in every case.
     */
    override fun onCredentialsReceived(credentials: LoginCredentials?) {
        dismissProgressDialog()
        viewBinding.pinScreen.resetAttemptCount()
        showScreen(SCREEN_WEB)
        pinCancelled = false
        if (credentials == null) {
            showSnackbar(R.string.PROBLEM_GET_JS_CREDENTIALS)
        } else if (pinModule.storedUserName() == null) {
            viewBinding.pinScreen.configure(PinScreen.ScreenType.CREATE, credentials)
        }
        coroutineScope.launch {
            PinSetupFlow(this@PasswordManagerComponentWithPin).run()
        }
    }

    /**
     * Creates a random UUID on the first call and stores it with a synchronous commit. Later calls
     * return the same value until the preferences are cleared.
     */
    override fun getInstallId(): String {
        var installId = Preferences.get(context).getString("installUUID", null)
        if (installId == null) {
            installId = UUID.randomUUID().toString()
            val editor = Preferences.get(context).edit()
            editor.putString("installUUID", installId)
            editor.commit()
        }
        return installId
    }

    /**
     * Setting pinCancelled keeps checkPinModule on the web screen until onCredentialsReceived
     * clears the flag.
     */
    override fun onPinSkipped() {
        dismissProgressDialog()
        showScreen(SCREEN_WEB)
        pinCancelled = true
    }

    override fun openUrl(url: String?) {
        if (url == null) {
            return
        }
        val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(fullUrl)
        mainActivity.startActivity(intent)
    }

    /**
     * options must be set first, because its callback becomes the error reporter. Calling this
     * replaces the result handlers and the web view's chrome client, and a dismissed result
     * returns to the web screen. The activity overload below does the same with an activity as
     * owner.
     */
    fun setActivityResultHandler(fragment: Fragment) {
        val errorReporter = options.getCallback()

        activityResultHandlers = ActivityResultHandlers(fragment, errorReporter).apply {
            onDismiss = {
                showScreen(SCREEN_WEB)
            }
        }

        val chromeClient = FileChooserChromeClient(fragment)
        viewBinding.passwordManagerComponent.webView.apply {
            webChromeClient = chromeClient
        }
    }

    fun setActivityResultHandler(activity: FragmentActivity) {
        val errorReporter = options.getCallback()

        activityResultHandlers = ActivityResultHandlers(activity, errorReporter).apply {
            onDismiss = {
                showScreen(SCREEN_WEB)
            }
        }

        val chromeClient = FileChooserChromeClient(activity)
        viewBinding.passwordManagerComponent.webView.apply {
            webChromeClient = chromeClient
        }
    }

    fun setupBiometry() {
        // Returns early at API 23 and below. It also returns when no cipher item exists in
        // cryptor_prefs, so no prompt appears.
        if (Build.VERSION.SDK_INT <= 23) {
            return
        }

        options.flush()
        val cipherItem = BiometryHelper.cryptor(context, "cryptor_prefs") ?: return

        val authCallback = object : BiometryResultCallback {
            override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                // User cancel and the negative button leave everything as it is. No enrolled
                // biometrics removes the key, turns biometry off on the PIN screen and resets it.
                // Any other error is only reported.
                when (errCode) {
                    BiometricPrompt.ERROR_USER_CANCELED -> {
                        return
                    }

                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                        return
                    }

                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        deleteBiometryKey()
                        viewBinding.pinScreen.biometryEnabled = false
                        AppModule.resetBiometry(context)
                    }

                    else -> options.getCallback().captureMessage("Biometry exception code: $errCode - $errString")
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The cipher from the prompt's crypto object decrypts the stored ciphertext into
                // the PIN, which goes to verifyPin. If the crypto object or cipher is missing,
                // nothing happens.
                result.cryptoObject?.cipher?.let { cipher ->
                    verifyPin(String(cipher.doFinal(cipherItem.ciphertext), Charset.forName("UTF-8")))
                }
            }
        }

        try {
            BiometryHelper.prompt(mainActivity, cipherItem, authCallback)
        } catch (keyInvalidated: UnrecoverableKeyException) {
            deleteBiometryKey()
            AppModule.resetBiometry(context)
        } catch (ex: Exception) {
            options.getCallback().captureException(ex)
        }
    }

    /**
     * The finally block runs as soon as authenticate returns or throws. It dismisses the dialogs,
     * runs handleBack, which may finish the activity after an autofill login, and shows the web
     * screen.
     */
    fun enableBiometry(pin: String) {
        if (Build.VERSION.SDK_INT > 23) {
            try {
                val authenticationCallback = BiometricAuthCallback(this, pin)
                BiometryHelper.authenticate(mainActivity, authenticationCallback)
            } catch (keyInvalidated: UnrecoverableKeyException) {
                deleteBiometryKey()
                AppModule.resetBiometry(context)
            } catch (ex: Exception) {
                options.getCallback().captureException(ex)
                Toast.makeText(context, R.string.UNABLE_TO_ENABLE_FINGERPRINT, Toast.LENGTH_LONG)
                    .show()
            } finally {
                dismissPinDialog()
                handleBack()
                dismissProgressDialog()
                showScreen(SCREEN_WEB)
            }
        }
    }

    fun verifyPin(pin: String) {
        if (progressDialog == null) {
            progressDialogBuilder.title = progressDialogBuilder.context.getText(
                R.string.DIALOG_TITLE_VERIFY_PIN
            )
            progressDialog = ProgressDialog(progressDialogBuilder).apply { show() }
            // The dialog is created before the flow launches, so the guard above blocks a second
            // verification until dismissProgressDialog clears it.
            coroutineScope.launch { VerifyPinFlow(this@PasswordManagerComponentWithPin, pin).run() }
        }
    }

    fun dismissPinDialog() {
        if (pinDialog != null) {
            pinDialog?.dismiss()
            pinDialog = null
        }
    }


    /**
     * A pending screen return takes priority and skips everything else. Otherwise the keyguard
     * check picks the screen, the PIN dialog closes, and an autofill login ends the activity.
     */
    fun handleBack() {
        if (pendingScreenReturn) {
            pendingScreenReturn = false
            showScreen(SCREEN_WEB)
            viewBinding.passwordManagerComponent.refresh()
            return
        }

        checkKeyguardState()
        dismissPinDialog()
        if (loginFromAutoFill) {
            loginFromAutoFill = false
            mainActivity.finish()
        }
    }

    /**
     * Removes the encrypted PIN entry, then the keystore alias. The inner finally deletes the
     * alias whether getKey succeeds or throws, and on an UnrecoverableKeyException it is deleted
     * twice. All exceptions are reported, not thrown. Below API 23 nothing happens.
     */
    fun deleteBiometryKey() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                options.flush()
                val prefs = EncryptedPrefsFactory.openEncryptedPrefs(
                    context,
                    "cryptor_prefs"
                )
                prefs.edit().remove("60692eb6-e2ea-11eb-8d34-00155d66b226").commit()
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                try {
                    keyStore.getKey("BiometryKey", null)
                } catch (invalidated: UnrecoverableKeyException) {
                    keyStore.deleteEntry("BiometryKey")
                } catch (ex: Exception) {
                    throw ex
                } finally {
                    keyStore.deleteEntry("BiometryKey")
                }
            } catch (ex: Exception) {
                options.getCallback().captureException(ex)
            }
        }
    }

    /**
     * Shows and then dismisses the progress dialog within the same synchronous call, around
     * clearing the PIN screen and the web component.
     */
    fun resetScreen() {
        showProgressDialog()
        viewBinding.pinScreen.reset()
        viewBinding.passwordManagerComponent.clearAll()
        viewBinding.pinScreen.resetAttemptCount()
        showScreen(SCREEN_WEB)
        dismissProgressDialog()
    }

    fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }


    fun showProgressDialog() {
        if (progressDialog == null) {
            // The shared builder's title is overwritten here and in verifyPin, so each dialog gets
            // the title set just before it.
            progressDialogBuilder.title = progressDialogBuilder.context.getText(
                R.string.DIALOG_TITLE_PREPARE_WEB_APP
            )

            progressDialog = ProgressDialog(progressDialogBuilder).apply {
                show()
            }
        }
    }

    /**
     * checkPinModule passes pinModule.storedUserName() as pin. Biometry is offered only if strong
     * biometrics are ready and the encrypted entry exists. If the entry exists but the hardware is
     * not ready, for example after every fingerprint was removed, the entry and the biometry state
     * are cleared.
     */
    fun showPinVerification(pin: String) {
        val isBiometryAvailable = BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        options.flush()
        val isStorageContextAvailable = EncryptedPrefsFactory.readEncryptedString(
            context,
            "60692eb6-e2ea-11eb-8d34-00155d66b226",
            "cryptor_prefs"
        ) != null
        val isBiometryEnabled = isBiometryAvailable && isStorageContextAvailable
        viewBinding.pinScreen.configure(PinScreen.ScreenType.VERIFY, LoginCredentials(pin, ""), isBiometryEnabled)

        if (!isBiometryAvailable && isStorageContextAvailable) {
            deleteBiometryKey()
            AppModule.resetBiometry(context)
        }
    }

    fun checkPinModule() {
        // Returns early while the PIN screen is visible, so repeated calls do not reconfigure it
        // or start another prompt.
        if (viewBinding.pinScreen.visibility == View.VISIBLE) {
            return
        }

        val pinValue = pinModule.storedUserName()
        if (pinValue != null && !pinCancelled) {
            showScreen(SCREEN_PIN)
            options.flush()
            val isStorageContextAvailable = EncryptedPrefsFactory.readEncryptedString(
                context,
                "60692eb6-e2ea-11eb-8d34-00155d66b226",
                "cryptor_prefs"
            ) != null
            showPinVerification(pinValue)

            if (isStorageContextAvailable) {
                setupBiometry()
            }
            // The second dismissProgressDialog below finds the field null on this path and does
            // nothing.
            dismissProgressDialog()
        } else {
            showScreen(SCREEN_WEB)
        }
        dismissProgressDialog()
    }

    /**
     * Chooses between the autofill overlay and the web screen. Example: autofill is supported but
     * not enabled, so the overlay is shown. Below API 26 the web screen is always shown.
     */
    fun checkKeyguardState() = if (Build.VERSION.SDK_INT < 26) {
        showScreen(SCREEN_WEB)
    } else {
        val isAutofillSupported = AutofillHelper.isAutofillSupported(context)
        val autofillEnabled = AutofillHelper.isAutofillEnabled(context)

        if (isAutofillSupported && !autofillEnabled) {
            showScreen(SCREEN_OVERLAY)
        } else {
            showScreen(SCREEN_WEB)
        }
    }

    /**
     * Each known value leaves at most one of the three child views visible, and SCREEN_BLANK hides
     * all of them. An unknown value only updates currentScreen.
     */
    fun showScreen(screen: Int) {
        currentScreen = screen

        viewBinding.apply {
            when (screen) {
                SCREEN_BLANK -> {
                    pinScreen.visibility = View.GONE
                    enableAutoFillView.visibility = View.GONE
                    passwordManagerComponent.visibility = View.GONE
                }

                SCREEN_PIN -> {
                    pinScreen.visibility = View.VISIBLE
                    enableAutoFillView.visibility = View.GONE
                    passwordManagerComponent.visibility = View.GONE
                }

                SCREEN_WEB -> {
                    pinScreen.visibility = View.GONE
                    enableAutoFillView.visibility = View.GONE
                    passwordManagerComponent.visibility = View.VISIBLE
                }

                SCREEN_OVERLAY -> {
                    enableAutoFillView.visibility = View.VISIBLE
                    pinScreen.visibility = View.GONE
                    passwordManagerComponent.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A null argument throws at the !! below. The message text is shown in red via the library's
     * snackbar_text view.
     */
    fun showSnackbar(integer: Int?) {
        val target = viewBinding.passwordManagerComponent
        val text = target.resources.getText(
            integer!!
        )

        val instance = Snackbar.make(target, text, Snackbar.LENGTH_SHORT)
        instance.view.run {
            val textView = findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.RED)
        }

        instance.show()
    }

    companion object {
        const val DEFAULT_CODE = 0
        @JvmField
        val PIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5)

        // Screens shown by showScreen
        private const val SCREEN_BLANK = 1
        private const val SCREEN_WEB = 2
        private const val SCREEN_PIN = 3
        private const val SCREEN_OVERLAY = 4
    }

    /**
     * Host callbacks. The two suspend members are called from coroutines: scanQrCode from
     * scanQrCode above, and isScreenshotEnabled from getMobileSettings.
     */
    interface PinListener {
        fun onFinish()
        suspend fun scanQrCode(): String?
        fun isDeviceRooted(): Boolean
        fun setTelemetryTags()
        suspend fun isScreenshotEnabled(): Boolean
    }
}
