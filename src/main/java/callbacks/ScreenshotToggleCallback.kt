package callbacks

import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * setScreenshotEnabled: hands the choice on to the component's enableScreenshotListener.
 */
class ScreenshotToggleCallback(
    private val component: PasswordManagerComponent
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        component.enableScreenshotListener?.invoke(enabled)
    }
}
