package testutil

import android.content.Context
import android.os.Looper
import android.view.View
import app.webbridge.WebViewInterface
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.util.UUID

/** Starts MainActivity the way Android does and plays the page's part on its bridge. */
object AppDriver {
    fun start(): ActivityController<MainActivity> {
        AndroidKeyStoreProvider.install()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun web(activity: MainActivity): WebViewInterface =
        activity.viewBinding.pinComponent.viewBinding.passwordManagerComponent.webInterface

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device's biometric sensor can authenticate (a finger enrolled) or not. */
    fun setBiometrics(context: Context, enrolled: Boolean) =
        Shadow.extract<ShadowBiometricManager>(
            context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(enrolled)

    /** Runs the main looper until [condition] holds; background work gets up to 10 s. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Types [pin] on the PIN keypad inside [screen]. */
    fun typePin(screen: View, pin: String) {
        val keys = intArrayOf(
            R.id.sp_keyboard_button_0, R.id.sp_keyboard_button_1, R.id.sp_keyboard_button_2,
            R.id.sp_keyboard_button_3, R.id.sp_keyboard_button_4, R.id.sp_keyboard_button_5,
            R.id.sp_keyboard_button_6, R.id.sp_keyboard_button_7, R.id.sp_keyboard_button_8,
            R.id.sp_keyboard_button_9
        )
        pin.forEach { screen.findViewById<View>(keys[it - '0']).performClick() }
        idle()
    }

    /** The last script the WebView was asked to evaluate. */
    fun lastJs(activity: MainActivity): String? = shadowOf(web(activity).webView).lastEvaluatedJavascript

    /** Calls a promise command as the page would and returns the script that settles it. */
    fun promise(activity: MainActivity, command: String, data: String? = "{}"): String {
        val id = UUID.randomUUID().toString()
        val bridge = web(activity)
        if (data == null) bridge.executePromiseCommand(command, id) else bridge.executePromiseCommand(command, id, data)
        var js: String? = null
        waitUntil("the answer to $command") { lastJs(activity)?.takeIf { it.contains(id) }?.also { js = it } != null }
        return js!!
    }
}
