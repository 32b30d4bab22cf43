package core

import android.view.View
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * Debug overlay buttons. Kind 1 (target the PasswordManagerComponentWithPin) hides the PIN
 * screen by showing the web screen; any other kind (target a PasswordManagerComponent) logs out.
 * A target of the wrong type throws ClassCastException on click.
 */
class ClickHandler(private val kind: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> (target as PasswordManagerComponentWithPin).showScreen(2)
            else -> (target as PasswordManagerComponent).logout()
        }
    }
}
