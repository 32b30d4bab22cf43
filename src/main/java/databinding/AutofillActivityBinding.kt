package databinding

import androidx.constraintlayout.widget.ConstraintLayout
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.ui.views.NotLoggedInScreen
import com.elrilio.android.sdk.ui.views.PinScreen

/**
 * The views of layout autofill_activity.
 */
class AutofillActivityBinding(
    val root: ConstraintLayout,
    val autoFillComponent: PasswordManagerAutoFillComponent,
    val notLoggedIn: NotLoggedInScreen,
    val pinScreen: PinScreen
)
