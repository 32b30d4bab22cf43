package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/**
 * Click listener of the keypad keys; kind picks the key:
 * 0 adds 0, 1 adds 4, 2 adds 9.
 */
class FirstKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> keyboard.appendDigit(0)
            1 -> keyboard.appendDigit(4)
            2 -> keyboard.appendDigit(9)
        }
    }
}
