package holders

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

/**
 * The views of view_pin_screen_settings.
 */
class PinSettingsBinding(
    val root: ConstraintLayout,
    val cancelButton: MaterialButton,
    val checkbox: MaterialCheckBox,
    val title: TextView
)
