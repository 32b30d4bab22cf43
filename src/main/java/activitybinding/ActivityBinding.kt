package activitybinding

import android.widget.FrameLayout
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * View binding of the layout activity_main: its root FrameLayout and the
 * passwordManagerComponent view.
 */
class ActivityBinding(
    val root: FrameLayout,
    val container: FrameLayout,
    val pinComponent: PasswordManagerComponentWithPin
)
