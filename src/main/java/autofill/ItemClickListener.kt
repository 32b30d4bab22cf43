package autofill

import android.view.View
import com.elrilio.android.sdk.ui.views.PinScreen

/**
 * Click listener of the PIN screen's logo (kind 4): hands the click to the screen's
 * logoClickListener. Without a listener the click does nothing.
 */
class ItemClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            4 -> (target as PinScreen).logoClickListener?.invoke()
        }
    }
}
