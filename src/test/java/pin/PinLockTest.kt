/*
 * Robolectric tests of the PIN lock inside MainActivity's PasswordManagerComponentWithPin. They
 * cover creating, confirming and changing a PIN, counting wrong entries, unlocking after a timeout
 * or restart, and the biometric offer. Each test starts the activity in @Before and feeds
 * credentials through the page's bridge. It then types on the keypad views and runs the main
 * looper until the screen type, title or stored state changes. The helpers build on each other:
 * createPin calls shareCredentials, and resumeAfterTimeout expects a saved PIN so that the verify
 * screen appears.
 */
package pin

import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricManager
import app.crypto.EncryptedPrefsFactory
import app.prefs.Preferences
import app.ui.PinSettingsDialog
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.ui.views.PinScreen
import testutil.AppDriver
import testutil.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import androidx.biometric.acceptFingerprint
import keystore.AndroidKeyStoreProvider
import java.security.Security

/** The PIN lock in MainActivity, driven through the page's bridge and the keypad. */
@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var pc: PasswordManagerComponentWithPin
    private val pinScreen get() = pc.viewBinding.pinScreen
    private val title get() = pinScreen.findViewById<TextView>(R.id.screen_title_pin).text.toString()

    @Before
    fun start() {
        controller = AppDriver.start()
        pc = controller.get().viewBinding.pinComponent
    }

    private fun string(id: Int) = pc.context.getString(id)

    private fun type(pin: String) = AppDriver.typePin(pinScreen, pin)

    /**
     * The page hands over the master password; with no PIN saved, the app answers with the create
     * screen.
     */
    private fun shareCredentials() {
        AppDriver.web(controller.get()).executeNativeCommandByNameWithArguments(
            "shareLoginCredentials",
            """{"username":"user@example.com","password":"master-secret","salt":"s"}"""
        )
        waitUntil("the create screen") {
            pinScreen.visibility == View.VISIBLE && pinScreen.screenType == PinScreen.ScreenType.CREATE
        }
    }

    private fun createPin(pin: String) {
        shareCredentials()
        type(pin)
        assertEquals(PinScreen.ScreenType.REENTER, pinScreen.screenType)
        type(pin)
        // Saving ends when the progress dialog is gone and a user name is stored.
        waitUntil("the saved PIN") { pc.progressDialog == null && pc.pinModule.storedUserName() != null }
    }

    /** Resumes after more than the 5-minute timeout. */
    private fun resumeAfterTimeout() {
        controller.pause()
        // Moving the last press back by the timeout plus one second makes the elapsed time exceed
        // the limit on resume, not merely equal it.
        pc.lastPressTime -= PasswordManagerComponentWithPin.PIN_TIMEOUT_MILLIS + 1000
        controller.resume()
        waitUntil("the verify screen") {
            pinScreen.visibility == View.VISIBLE && pinScreen.screenType == PinScreen.ScreenType.VERIFY
        }
    }

    @Test
    fun createRefusesARunThenConfirmsAndSavesTheCredentials() {
        shareCredentials()
        type("1234")
        // 1234 is refused as a run of consecutive digits: the criteria message, still CREATE, and
        // the continuous-digits cross shown.
        assertEquals(string(R.string.PIN_VALIDATION_DOESNT_MEET_CRITERIA), title)
        assertEquals(PinScreen.ScreenType.CREATE, pinScreen.screenType)
        assertEquals(View.VISIBLE, pinScreen.findViewById<View>(R.id.pin_verification_continuous)
            .findViewById<View>(R.id.pinVerificationCross).visibility)

        // 1212 is refused too, while 1357 passes.
        type("1212")
        assertEquals(string(R.string.PIN_VALIDATION_DOESNT_MEET_CRITERIA), title)

        type("1357")
        assertEquals(PinScreen.ScreenType.REENTER, pinScreen.screenType)
        type("1357")
        waitUntil("the web screen") { pc.progressDialog == null && pinScreen.visibility != View.VISIBLE }
        assertEquals("user@example.com", pc.pinModule.storedUserName())
        // The master password itself is restored from keystore-backed storage, not only the user
        // name.
        assertEquals("master-secret", pc.pinModule.keystoreCipher.loadCredentials()!!.password)
    }

    @Test
    fun mismatchedConfirmationReturnsToCreate() {
        shareCredentials()
        type("1357")
        type("2468")
        assertEquals(string(R.string.PIN_SCREEN_NOT_SAME_PIN), title)
        // Repeat goes back to CREATE, and nothing is stored.
        pinScreen.findViewById<View>(R.id.repeatPinBtn).performClick()
        assertEquals(PinScreen.ScreenType.CREATE, pinScreen.screenType)
        assertNull(pc.pinModule.storedUserName())
    }

    @Test
    fun wrongPinsAreCountedAndTheThirdLogsOut() {
        createPin("1357")
        resumeAfterTimeout()
        // Two wrong PINs change the title; the third logs out, shows the login component and
        // resets the stored attempt count to 0.
        type("9999")
        waitUntil("the first failure") { title == string(R.string.PIN_SCREEN_INCORRECT_PIN) }
        type("9999")
        waitUntil("the second failure") { title == string(R.string.PIN_SCREEN_LAST_ATTEMPT) }
        type("9999")
        waitUntil("the logout") { pc.progressDialog == null && pc.pinModule.storedUserName() == null }
        assertEquals(View.VISIBLE, pc.viewBinding.passwordManagerComponent.visibility)
        assertEquals(0, Preferences.get(pc.context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", -1))
    }

    @Test
    fun rightPinAfterARestartRestoresTheCredentialsAndTheWebScreen() {
        createPin("1357")
        // A new process: the key derived from the PIN is only in memory.
        pc.pinModule = app.pin.PinModule(pc.context, pc.options)
        // Without the PIN, the fresh module cannot read the credentials.
        assertNull(pc.pinModule.keystoreCipher.loadCredentials())
        resumeAfterTimeout()
        // One wrong entry first, so the test also shows the counter returning to 0 after the right
        // PIN.
        type("9999")
        waitUntil("the failure") { title == string(R.string.PIN_SCREEN_INCORRECT_PIN) }
        type("1357")
        waitUntil("the web screen") { pc.viewBinding.passwordManagerComponent.visibility == View.VISIBLE }
        assertEquals(View.GONE, pinScreen.visibility)
        assertEquals("master-secret", pc.pinModule.keystoreCipher.loadCredentials()!!.password)
        val js = AppDriver.lastJs(controller.get())
        // Unlocking logs the page in with the restored credentials.
        assertEquals("window.login(\"user@example.com\",\"master-secret\")", js)
        assertEquals(0, Preferences.get(pc.context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", -1))
    }

    @Test
    fun changePinFromTheWebAppRewrapsTheMasterPassword() {
        createPin("1357")
        // changePin carries a new master password; the new PIN wraps it, and the old PIN no longer
        // verifies.
        AppDriver.web(controller.get()).executeNativeCommandByNameWithArguments(
            "changePin", """{"masterPassword":"new-master"}"""
        )
        waitUntil("the create screen") {
            pinScreen.visibility == View.VISIBLE && pinScreen.screenType == PinScreen.ScreenType.CREATE
        }
        type("2468")
        type("2468")
        waitUntil("the web screen") { pc.progressDialog == null && pinScreen.visibility != View.VISIBLE }
        assertFalse(pc.pinModule.verifyPin("1357"))
        assertTrue(pc.pinModule.verifyPin("2468"))
        val credentials = pc.pinModule.keystoreCipher.loadCredentials()!!
        assertEquals("user@example.com" to "new-master", credentials.username to credentials.password)
    }

    @Test
    fun biometryIsOfferedEnabledAndThenUnlocks() {
        AppDriver.setBiometrics(pc.context, true)
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, BiometricManager.from(pc.context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG))
        createPin("1357")
        waitUntil("the biometry offer") { pc.pinDialog?.binding != null }
        pc.pinDialog!!.binding!!.enableButton.performClick()
        // Enables biometry and completes the prompt with the app's own cipher; the wait then
        // flushes the options until cryptor_prefs holds the entry under that key.
        acceptFingerprint(controller.get())
        waitUntil("the stored PIN") {
            pc.options.flush()
            EncryptedPrefsFactory.readEncryptedString(pc.context, "60692eb6-e2ea-11eb-8d34-00155d66b226", "cryptor_prefs") != null
        }

        // A fresh module again, so the unlock must go through the stored biometric entry, not
        // memory.
        pc.pinModule = app.pin.PinModule(pc.context, pc.options)
        resumeAfterTimeout()
        assertTrue(pinScreen.biometryEnabled)
        acceptFingerprint(controller.get())
        waitUntil("the unlock") { pc.viewBinding.passwordManagerComponent.visibility == View.VISIBLE }
        assertEquals("master-secret", pc.pinModule.keystoreCipher.loadCredentials()!!.password)
    }

    @Test
    fun biometryIsOfferedOnlyForASavedPinAndDecliningGoesBack() {
        AppDriver.setBiometrics(pc.context, true)
        // Without the keystore the save fails: logged out, and no biometry offered for the lost PIN.
        shareCredentials()
        type("1357")
        // Removing the provider between the two entries makes only the save fail; it is installed
        // again before the second half.
        Security.removeProvider("AndroidKeyStore")
        type("1357")
        waitUntil("the failed save") { pc.progressDialog == null }
        assertNull(pc.pinDialog)
        AndroidKeyStoreProvider.install()
        assertNull(pc.pinModule.storedUserName())

        // Declining the offer goes back: a login started from autofill finishes so autofill resumes.
        pc.loginFromAutoFill = true
        createPin("1357")
        waitUntil("the biometry offer") { pc.pinDialog?.binding != null }
        // Declining closes the offer, and because the login came from autofill, the activity
        // finishes.
        pc.pinDialog!!.binding!!.cancelButton.performClick()
        AppDriver.idle()
        assertNull(pc.pinDialog)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun pinSettingsDialogTogglesDiagnostics() {
        pinScreen.findViewById<View>(R.id.pinScreenSettingsButton).performClick()
        val fragments = controller.get().supportFragmentManager
        // The dialog is added through the fragment manager, so its binding exists only after the
        // looper has run.
        waitUntil("the settings dialog") {
            (fragments.findFragmentByTag("PinScreenSettings") as PinSettingsDialog?)?.binding != null
        }
        val dialog = fragments.findFragmentByTag("PinScreenSettings") as PinSettingsDialog
        val checkbox = dialog.binding!!.checkbox
        assertFalse(checkbox.isChecked)
        checkbox.performClick()
        // The checkbox starts unchecked, and one click stores isDiagnosticsEnabled as true.
        assertTrue(Preferences.get(pc.context).getBoolean("isDiagnosticsEnabled", false))
        dialog.binding!!.cancelButton.performClick()
        waitUntil("the closed dialog") { fragments.findFragmentByTag("PinScreenSettings") == null }
    }
}
