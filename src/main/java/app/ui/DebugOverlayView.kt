/*
 * Builds a debug panel in which a floating button toggles a scrollable overlay of debug controls.
 * The constructor inflates the layout and looks up each named view, throwing a
 * NullPointerException that names the first one absent. It then packs the views into viewBinding
 * and attaches the layout to this frame. The overlay starts invisible. Each time the button opens
 * it, showRootStatus refreshes the root-mock label from preferences.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.viewbinding.ViewBindings
import app.prefs.Preferences

import com.elrilio.android.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elrilio.android.sdk.PasswordManagerComponent

import databinding.DebugOverlayBinding
import notification.NotificationScheduler

class DebugOverlayView(context: Context) : FrameLayout(context, null, 0) {
    /**
     * lateinit: it holds no value after construction, and reading it before something assigns it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pwmComponent: PasswordManagerComponent
    val notificationScheduler = NotificationScheduler(context)
    @JvmField var viewBinding: DebugOverlayBinding

    init {
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied
        // when addView attaches it at the end.
        val view = LayoutInflater.from(context).inflate(R.layout.debug_overlay, null, false)

        // Error for the first view of the layout that could not be found
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val fab: FloatingActionButton = ViewBindings.findChildViewById(view, R.id.debug_fab) ?: throw missingView(R.id.debug_fab)
        val overlay: ScrollView = ViewBindings.findChildViewById(view, R.id.debug_overlay) ?: throw missingView(R.id.debug_overlay)
        val emulateBackButton: Button =
            ViewBindings.findChildViewById(view, R.id.emulate_back_button) ?: throw missingView(R.id.emulate_back_button)
        val getCurrentScreenButton: Button =
            ViewBindings.findChildViewById(view, R.id.get_current_screen) ?: throw missingView(R.id.get_current_screen)
        val getSharedPrefKeysButton: Button =
            ViewBindings.findChildViewById(view, R.id.getSharedPrefKeys) ?: throw missingView(R.id.getSharedPrefKeys)
        // The settings button is looked up only so that a layout without it fails here; it is not
        // passed to the binding.
        ViewBindings.findChildViewById<Button>(view, R.id.go_to_settings_button) ?: throw missingView(R.id.go_to_settings_button)
        val hidePinScreenButton: Button =
            ViewBindings.findChildViewById(view, R.id.hide_pin_screen) ?: throw missingView(R.id.hide_pin_screen)
        val isLoggedInButton: Button = ViewBindings.findChildViewById(view, R.id.is_logged_in) ?: throw missingView(R.id.is_logged_in)
        val isLoginTokenAvailableButton: Button =
            ViewBindings.findChildViewById(view, R.id.isLoginTokenAvailable) ?: throw missingView(R.id.isLoginTokenAvailable)
        val loginButton: Button = ViewBindings.findChildViewById(view, R.id.login_button) ?: throw missingView(R.id.login_button)
        val logoutButton: Button = ViewBindings.findChildViewById(view, R.id.logout_button) ?: throw missingView(R.id.logout_button)
        val masterPasswordButton: Button =
            ViewBindings.findChildViewById(view, R.id.masterPasswordButton) ?: throw missingView(R.id.masterPasswordButton)
        val masterPasswordInput: EditText =
            ViewBindings.findChildViewById(view, R.id.masterPasswordInput) ?: throw missingView(R.id.masterPasswordInput)
        val pairingIdInput: EditText =
            ViewBindings.findChildViewById(view, R.id.pairingIdInput) ?: throw missingView(R.id.pairingIdInput)
        val resetReviewCountButton: Button =
            ViewBindings.findChildViewById(view, R.id.reset_review_count) ?: throw missingView(R.id.reset_review_count)
        val resumeWebViewButton: Button =
            ViewBindings.findChildViewById(view, R.id.resume_web_view) ?: throw missingView(R.id.resume_web_view)
        val rootEmulatorButton: Button = ViewBindings.findChildViewById(view, R.id.rootEmulator) ?: throw missingView(R.id.rootEmulator)
        val routesSpinner: AppCompatSpinner =
            ViewBindings.findChildViewById(view, R.id.routes_spinner) ?: throw missingView(R.id.routes_spinner)
        val scheduleNotificationButton: Button =
            ViewBindings.findChildViewById(view, R.id.schedule_notification) ?: throw missingView(R.id.schedule_notification)
        val setPairingIdButton: Button = ViewBindings.findChildViewById(view, R.id.setPairingId) ?: throw missingView(R.id.setPairingId)
        val setRegionUsButton: Button = ViewBindings.findChildViewById(view, R.id.setRegionUS) ?: throw missingView(R.id.setRegionUS)
        val testOauthButton: Button = ViewBindings.findChildViewById(view, R.id.test_oauth) ?: throw missingView(R.id.test_oauth)

        // The cast requires the layout root to be a FrameLayout; any other root throws
        // ClassCastException. The arguments must follow the order of the binding's constructor.
        viewBinding = DebugOverlayBinding(
            view as FrameLayout, fab,
            overlay, emulateBackButton, getCurrentScreenButton, getSharedPrefKeysButton,
            hidePinScreenButton, isLoggedInButton, isLoginTokenAvailableButton, loginButton,
            logoutButton, masterPasswordButton, masterPasswordInput, pairingIdInput, resetReviewCountButton,
            resumeWebViewButton, rootEmulatorButton, routesSpinner, scheduleNotificationButton,
            setPairingIdButton, setRegionUsButton, testOauthButton
        )
        fab.setOnClickListener {
            // Only INVISIBLE counts as closed. From INVISIBLE the overlay opens, and from VISIBLE
            // or GONE it becomes INVISIBLE. showRootStatus runs before the overlay is shown, so
            // the label is current when it appears.
            viewBinding.overlay.visibility = if (viewBinding.overlay.visibility == INVISIBLE) {
                showRootStatus()
                VISIBLE
            } else {
                INVISIBLE
            }
        }
        // Starts hidden, so the first tap on the button opens it.
        viewBinding.overlay.visibility = INVISIBLE
        addView(viewBinding.root)
    }

    companion object {
        /**
         * The close button's first click listener. MainActivity replaces it with the hide-PIN-screen
         * action right after setting it, so it does nothing itself.
         */
        @JvmStatic
        fun acknowledge(view: View) {
        }
    }

    /**
     * Labels the rootEmulator button with the stored DEBUG_isDeviceRooted flag. The contains check
     * tells an unset key apart from false. When the key is unset the flag is null, so the label
     * reads "Root mock: null"; a stored true reads "Root mock: true".
     */
    fun showRootStatus() {
        val preferences = Preferences.get(context)
        val rootFlag = if (preferences.contains("DEBUG_isDeviceRooted")) {
            preferences.getBoolean("DEBUG_isDeviceRooted", false)
        } else {
            null
        }
        viewBinding.rootEmulator.text = "Root mock: $rootFlag"
    }
}
