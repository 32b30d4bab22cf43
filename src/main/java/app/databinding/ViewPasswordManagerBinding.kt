package app.databinding

import android.widget.FrameLayout
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.ui.views.EnableAutoFillView
import com.elrilio.android.sdk.ui.views.PinScreen

/**
 * View binding of the layout password_manager_component_with_pin: the web component, the PIN
 * screen and the enable-autofill overlay.
 */
class ViewPasswordManagerBinding(
    val root: FrameLayout,
    val enableAutoFillView: EnableAutoFillView,
    val passwordManagerComponent: PasswordManagerComponent,
    val pinScreen: PinScreen
)
