package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/**
 * Click listener of the keypad keys; kind picks the key:
 * 0 adds 3, 1 adds 8.
 */
class FifthKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> keyboard.appendDigit(3)
            1 -> keyboard.appendDigit(8)
        }
    }
}
