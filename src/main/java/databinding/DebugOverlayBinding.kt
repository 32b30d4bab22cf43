package databinding

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The views of the debug_overlay layout, in the order DebugOverlayView looks them up. The fields
 * are plain Java fields because the app.ui listeners read them from Java.
 *
 * Some users name a view after what it is wired to do: those names are the aliases at the end,
 * each one returning the same view as the layout-named field.
 */
class DebugOverlayBinding(
    @JvmField val root: FrameLayout,
    @JvmField val fab: FloatingActionButton,
    @JvmField val overlay: ScrollView,
    @JvmField val emulateBackButton: Button,
    @JvmField val getCurrentScreenButton: Button,
    @JvmField val getSharedPrefKeysButton: Button,
    @JvmField val hidePinScreenButton: Button,
    @JvmField val isLoggedInButton: Button,
    @JvmField val isLoginTokenAvailableButton: Button,
    @JvmField val loginButton: Button,
    @JvmField val logoutButton: Button,
    @JvmField val masterPasswordButton: Button,
    @JvmField val masterPasswordInput: EditText,
    @JvmField val pairingIdInput: EditText,
    @JvmField val resetReviewCountButton: Button,
    @JvmField val resumeWebViewButton: Button,
    @JvmField val rootEmulator: Button,
    @JvmField val routesSpinner: AppCompatSpinner,
    @JvmField val scheduleNotificationButton: Button,
    @JvmField val setPairingIdButton: Button,
    @JvmField val setRegionUsButton: Button,
    @JvmField val testOauthButton: Button
) {
    // Names the Java listeners read as fields.
    @JvmField val contentPanel: ScrollView = overlay
    @JvmField val unlockPasswordInput: EditText = pairingIdInput
    @JvmField val notifyPasswordInput: EditText = masterPasswordInput

    // Names MainActivity wires the listeners through.
    val routeSpinner: AppCompatSpinner get() = routesSpinner
    val reloadButton: Button get() = testOauthButton
    val closeButton: Button get() = hidePinScreenButton
    val clearDataButton: Button get() = emulateBackButton
    val warnLevelButton: Button get() = getSharedPrefKeysButton
    val showRoutesButton: Button get() = loginButton
    val webViewDebugButton: Button get() = resumeWebViewButton
    val hideRoutesButton: Button get() = isLoggedInButton
    val showLanguagesButton: Button get() = getCurrentScreenButton
    val serverUrlButton: Button get() = resetReviewCountButton
    val deleteTabsButton: Button get() = setRegionUsButton
    val goToRouteButton: Button get() = setPairingIdButton
    val hideLanguagesButton: Button get() = masterPasswordButton
    val languageButton: Button get() = isLoginTokenAvailableButton
    val notificationButton: Button get() = scheduleNotificationButton
    val rootStatusButton: Button get() = rootEmulator
}
