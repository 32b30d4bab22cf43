/*
 * Checks the debug overlay that MainActivity adds to the pin component when the
 * debugOverlayEnabled preference is true at start. Each test writes that preference before
 * building the activity. The main test clicks each overlay control in turn. It checks each effect
 * through the last JavaScript evaluated on the WebView, toasts, snackbar text found by walking the
 * view tree, preferences, or scheduled alarms.
 */
package debug

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.Preferences
import app.ui.DebugOverlayView
import com.elrilio.android.MainActivity
import navigation.Routes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.lastJs
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web
import java.time.Duration

/** The debug overlay MainActivity adds when the debug overlay setting is on. */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {

    private fun start(overlayOn: Boolean): MainActivity {
        // commit() writes synchronously, so the value is already stored when the activity reads it
        // during start.
        Preferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("debugOverlayEnabled", overlayOn).commit()
        return AppDriver.start().get().also { idle() }
    }

    private fun overlayOf(activity: MainActivity): DebugOverlayView? {
        val pin = activity.viewBinding.pinComponent
        // The overlay is looked up only among the pin component's direct children; null means it
        // was not added.
        return (0 until pin.childCount).map { pin.getChildAt(it) }.filterIsInstance<DebugOverlayView>().firstOrNull()
    }

    /**
     * A depth-first search of the view tree for a TextView with exactly this text, used to find
     * the snackbar messages.
     */
    private fun shows(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun eachButtonAndTheRouteSpinnerDoTheirAction() {
        val activity = start(true)
        val binding = overlayOf(activity)!!.viewBinding
        val pin = activity.viewBinding.pinComponent
        val prefs = Preferences.get(activity)
        // Each click idles before lastJs is read, so the script the click posted has been
        // evaluated.
        fun click(button: View): String? {
            button.performClick()
            idle()
            return lastJs(activity)
        }

        binding.routesSpinner.setSelection(Routes.ALL.indexOf("/settings"))
        // The looper is advanced by 100 ms rather than just idled, so work the selection posts
        // with a delay also runs. The route is then matched by its quoted form inside the redirect
        // script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(lastJs(activity)!!.contains("redirectTo=' + " + JSONObject.quote("/settings")))

        assertTrue(click(binding.testOauthButton)!!.contains("executeNativeCall('handleSSOWindow'"))
        assertEquals("window.callWhenNativeBackButton()", click(binding.emulateBackButton))
        assertTrue(click(binding.loginButton)!!.startsWith("window.login(\"demo.user@mail.example\""))
        assertEquals("window.mobileEmit('onResume')", click(binding.resumeWebViewButton))
        assertTrue(click(binding.setRegionUsButton)!!.contains("window.setRegion('deu')"))
        binding.pairingIdInput.setText("pair-1")
        assertTrue(click(binding.setPairingIdButton)!!.contains("window.loginWithPairingId(\"pair-1\")"))
        binding.masterPasswordInput.setText("secret")
        assertTrue(click(binding.masterPasswordButton)!!.contains("window.unlockVault(\"secret\")"))
        assertTrue(click(binding.isLoginTokenAvailableButton)!!.contains("window.isLoginTokenAvailable()"))

        assertEquals("window.getCurrentScreen()", click(binding.getCurrentScreenButton))
        // The overlay asked getCurrentScreen with a callback, and the test answers it by hand with
        // "accounts". The overlay then shows that value in a snackbar.
        shadowOf(web(activity).webView).lastEvaluatedJavascriptCallback.onReceiveValue("accounts")
        waitUntil("the current screen snackbar") { shows(activity.window.decorView, "Current screen: accounts") }
        click(binding.isLoggedInButton)
        waitUntil("the logged-in snackbar") { shows(activity.window.decorView, "IsLoggedIn: false") }

        pin.showScreen(3)
        click(binding.hidePinScreenButton)
        // Hiding the pin screen also reveals the password manager view.
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
        assertEquals(View.VISIBLE, pin.viewBinding.passwordManagerComponent.visibility)

        click(binding.getSharedPrefKeysButton)
        // The key list appears as a toast whose text starts with a bracket.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("["))

        // The root mock cycles unset -> false -> true -> unset.
        val rooted = { if (prefs.contains("DEBUG_isDeviceRooted")) prefs.getBoolean("DEBUG_isDeviceRooted", true) else null }
        click(binding.rootEmulator)
        assertEquals(false, rooted())
        assertEquals("Root mock: false", binding.rootEmulator.text.toString())
        click(binding.rootEmulator)
        assertEquals(true, rooted())
        click(binding.rootEmulator)
        assertNull(rooted())

        val alarms = shadowOf(activity.getSystemService(android.app.AlarmManager::class.java))
        click(binding.scheduleNotificationButton)
        // One click schedules exactly one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)

        // Storing 3 first means a 0 afterwards can only come from the reset. The -1 default would
        // show up instead if the key had been removed.
        prefs.edit().putInt("review_count", 3).commit()
        click(binding.resetReviewCountButton)
        assertEquals(0, prefs.getInt("review_count", -1))

        // Logout is sent as a redirect to the quoted "/logout" route.
        assertTrue(click(binding.logoutButton)!!.contains("redirectTo=' + " + JSONObject.quote("/logout")))
    }

    @Test
    fun noOverlayWhileTheSettingIsOff() {
        // With the setting off, the pin component has no overlay child.
        assertNull(overlayOf(start(false)))
    }
}
