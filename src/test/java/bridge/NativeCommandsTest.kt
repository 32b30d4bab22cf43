/*
 * Drives MainActivity under Robolectric, feeds named commands into its web bridge as the page
 * would, and checks what follows: the last script evaluated in the WebView, saved preferences, the
 * settings JSON from a promise command, started intents and which screen is visible. Each test
 * gets a fresh activity from start(). native() and the promise helper idle the main looper
 * afterwards, so posted work has run before any assertion. mark() and resolvedWith() turn the
 * evaluated script into values a test can compare.
 */
package bridge

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.biometric.acceptFingerprint
import app.crypto.EncryptedPrefsFactory
import app.model.LoginCredentials
import app.prefs.Preferences
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.lastJs
import testutil.AppDriver.promise
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web
import java.security.KeyStore

/** The remaining native and promise commands, and the enable-autofill screen. */
@RunWith(RobolectricTestRunner::class)
class NativeCommandsTest {
    /**
     * The script the bridge evaluates after a saved switch changes, so the page reloads its
     * settings.
     */
    private val refresh = "window.mobileEmit('onResume')"
    /**
     * Key of the encrypted entry where enabling biometry keeps the PIN; it is read back to see it
     * written and removed.
     */
    private val biometryEntry = "60692eb6-e2ea-11eb-8d34-00155d66b226"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val pc get() = activity.viewBinding.pinComponent
    /**
     * True when the web component is shown rather than the PIN screen or another native screen.
     */
    private val webVisible get() = pc.viewBinding.passwordManagerComponent.visibility == View.VISIBLE

    @Before
    fun start() {
        controller = AppDriver.start()
        activity = controller.get()
        idle()
    }

    /**
     * Goes through the same entry point the page calls, then idles so work posted to the main
     * thread has finished.
     */
    private fun native(command: String, data: String? = null) {
        web(activity).executeNativeCommandByNameWithArguments(command, data)
        idle()
    }

    /** A script of our own, so a later lastJs shows whether the command evaluated anything. */
    private fun mark() = web(activity).webView.evaluateJavascript("marker", null)
    /**
     * Takes the value argument out of a resolve script such as resolvePromiseById("id",
     * "{\"a\":1}"). That is everything after the first ", " minus the closing ")". It wraps this
     * as {"v":...} and parses it, so the JS string literal comes back unescaped as {"a":1}.
     */
    private fun resolvedWith(js: String) = JSONObject("{\"v\":${js.substringAfter(", ").removeSuffix(")")}}").getString("v")
    private fun settings() = JSONObject(resolvedWith(promise(activity, "getMobileSettings")))

    @Test
    fun ignoredCommandsEvaluateNothing() {
        // With our own script evaluated first, a lastJs still equal to "marker" at the end proves
        // no command below evaluated anything.
        mark()
        native("uiReady")
        native("invitationSynced", "[]")
        // Missing or malformed data is reported, not thrown on the main thread.
        native("invitationSynced", "{}")
        // Each of these is sent once more with no data at all.
        for (command in listOf("invitationSynced", "updateAccounts", "scheduleNotification", "removeNotification",
                "openNativeScreen", "changeLocale")) native(command)
        assertEquals("marker", lastJs(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun switchesAreSavedAndTheWebAppToldToRefresh() {
        val prefs = activity.getSharedPreferences("passwordManagerAutoCapturing", Context.MODE_PRIVATE)
        mark()
        native("disableAutoCapturing")
        assertEquals(refresh, lastJs(activity))
        // The default passed is true, so reading false proves the command wrote the value.
        assertFalse(prefs.getBoolean("PREFERENCES_AUTO_CAPTURING", true))
        assertFalse(settings().getBoolean("isAutoCapturing"))
        mark()
        native("enableAutoCapturing")
        assertEquals(refresh, lastJs(activity))
        assertTrue(settings().getBoolean("isAutoCapturing"))

        mark()
        native("disableAutoFill")
        assertEquals(refresh, lastJs(activity))
        assertFalse(settings().getBoolean("isAutofillEnabled"))
    }

    @Test
    fun tfaAndLoginFailureShowTheWebScreenAndTfaKeepsThePinAway() {
        // Stores a login under a PIN, so the PIN module has a user and would normally ask for the
        // PIN.
        pc.pinModule.keystoreCipher.saveCredentials("1357", LoginCredentials("ann@example.com", "pw"))
        assertTrue(pc.pinModule.storedUserName() != null)
        pc.showProgressDialog()
        native("tfaIsRequired")
        assertNull(pc.progressDialog)
        assertTrue(webVisible)
        // Re-running the PIN check after tfaIsRequired still leaves the web screen up, so the PIN
        // screen stays away.
        pc.checkPinModule()
        assertTrue(webVisible)

        // Switch away from the web screen first, so loginFailed has to bring it back.
        pc.showScreen(1)
        pc.showProgressDialog()
        native("loginFailed")
        assertNull(pc.progressDialog)
        assertTrue(webVisible)
    }

    @Test
    fun clientLogoutResetsThePinScreenAndEndsACaptureTask() {
        pc.pinModule.keystoreCipher.saveCredentials("4825", LoginCredentials("bob@example.net", "pw"))
        pc.showScreen(3)
        // Marks the session as started from an account capture, which clientLogout must clear
        // while finishing the activity.
        pc.fromCaptureFlow = true
        native("clientLogout")
        assertTrue(activity.isFinishing)
        assertFalse(pc.fromCaptureFlow)
        assertEquals(View.GONE, pc.viewBinding.pinScreen.visibility)
        assertTrue(webVisible)
        // The login kept under the PIN is gone, so a later return shows no PIN screen.
        assertNull(pc.pinModule.storedUserName())
        assertNull(pc.pinModule.keystoreCipher.loadCredentials())
        controller.pause()
        // Moves the last press a minute beyond the PIN timeout. With a login still stored, the
        // resume below would show the PIN screen.
        pc.lastPressTime -= PasswordManagerComponentWithPin.PIN_TIMEOUT_MILLIS + 60_000
        controller.resume()
        idle()
        assertEquals(View.GONE, pc.viewBinding.pinScreen.visibility)
    }

    @Test
    fun nativeScreenAndBrowserAreOpened() {
        native("openNativeScreen", "security")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        native("openNativeBrowserWithURL", """{"url":"help.example/faq"}""")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://help.example/faq", browser.dataString)
    }

    @Test
    fun disableBiometryRemovesTheKeyAndTheStoredPin() {
        AppDriver.setBiometrics(activity, true)
        pc.enableBiometry("1357")
        acceptFingerprint(activity)
        // Flushes the options before each read, so a write still pending is seen.
        val stored = { pc.options.flush(); EncryptedPrefsFactory.readEncryptedString(activity, biometryEntry, "cryptor_prefs") }
        // Enabling completes asynchronously after the fingerprint is accepted, so poll until the
        // PIN entry appears.
        waitUntil("the stored PIN") { stored() != null }
        // An AndroidKeyStore instance must be loaded with null before aliases can be queried.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(keys.containsAlias("BiometryKey"))
        assertTrue(settings().getBoolean("isBiometryEnabled"))

        mark()
        native("disableBiometry")
        assertEquals(refresh, lastJs(activity))
        assertNull(stored())
        assertFalse(keys.containsAlias("BiometryKey"))
        assertFalse(settings().getBoolean("isBiometryEnabled"))
    }

    @Test
    fun promiseCommandsReadAndWriteDeviceState() {
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
        // resolvedWith unwraps the JS string literal, so the page receives the text true.
        assertEquals("true", resolvedWith(promise(activity, "isDeviceSecure")))
        assertTrue(settings().getBoolean("isDeviceSecure"))

        // setDiagnostics resolves with an empty string once the flag is saved.
        assertEquals("", resolvedWith(promise(activity, "setDiagnostics", "true")))
        assertTrue(Preferences.get(activity).getBoolean("isDiagnosticsEnabled", false))
        assertTrue(settings().getBoolean("isDiagnosticsEnabled"))

        assertEquals("", resolvedWith(promise(activity, "captureAccountFinished")))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enableAutoFillScreenSkipsAndOpensTheLocalizedHelp() {
        val view = pc.viewBinding.enableAutoFillView
        pc.showScreen(4)
        view.requireViewById<View>(R.id.enable_auto_fill_skip_button).performClick()
        assertTrue(webVisible)
        assertEquals(View.GONE, view.visibility)

        // commit writes the language before the click reads it; with "de" saved, the help link
        // carries lcid=1031.
        Preferences.get(activity).edit().putString("language", "de").commit()
        view.requireViewById<View>(R.id.learn_more).performClick()
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://help.example/?product=password_manager&version=3&lcid=1031&topic=getting_started_app", help.dataString)
    }
}
