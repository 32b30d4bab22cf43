package bindings

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The views of component_pin_verification: the three state icons and the rule text.
 */
class PinVerificationBinding(
    private val rootView: LinearLayout,
    val check: ImageView,
    val cross: ImageView,
    val dot: ImageView,
    val verificationText: TextView
) {
    fun getRoot(): LinearLayout = rootView
}
