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
)
