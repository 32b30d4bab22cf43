package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/**
 * Click listener of the keypad keys; kind picks the key:
 * 0 deletes the last digit, 1 adds 5.
 */
class SecondKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> keyboard.deleteLastDigit()
            1 -> keyboard.appendDigit(5)
        }
    }
}
