package databinding

import android.view.View
import android.widget.LinearLayout
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/**
 * The keyboard part of view_pin: its scaling container, the optional row layout and the keypad.
 */
class PinKeyboardBinding(
    val root: View,
    val linearLayout: LinearLayout?,
    val keyboard: ElriLioKeyboard
)
