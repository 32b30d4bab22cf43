package actions

import android.view.View
import app.prefs.Preferences
import app.ui.DebugOverlayView
import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * Debug overlay buttons. Kind 1 (target a PasswordManagerComponent) starts the test SSO login;
 * any other kind (target the DebugOverlayView) sets the review counter back to 0. A target of
 * the wrong type throws ClassCastException on click.
 */
class ClickAction(private val kind: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> (target as PasswordManagerComponent).startSsoLogin(null)
            else -> {
                val overlay = target as DebugOverlayView
                Preferences.get(overlay.context).edit().putInt("review_count", 0).apply()
            }
        }
    }
}
