package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elrilio.android.sdk.ui.components.PinIndicator
import com.elrilio.android.sdk.ui.components.PinVerification
import com.google.android.material.button.MaterialButton

/**
 * The views of view_pin, one field per id.
 */
class PinScreenBinding(
    val root: ConstraintLayout,
    val biometryIconButton: MaterialButton,
    val choosePinWidget: PinIndicator,
    val logoutButton: Button,
    val pinKeyboard: PinKeyboardBinding,
    val pinScreenLogo: ImageView,
    val pinScreenSettingsButton: MaterialButton,
    val pinVerificationContinuous: PinVerification,
    val pinVerificationUnique: PinVerification,
    val pinVerifications: LinearLayout,
    val repeatPinButton: Button,
    val pinScreenTitle: AppCompatTextView,
    val userEmail: AppCompatTextView
)
