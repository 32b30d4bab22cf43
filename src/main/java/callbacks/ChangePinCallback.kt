package callbacks

import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * changePin: hands the master password on to the component's changePinListener.
 */
class ChangePinCallback(
    private val component: PasswordManagerComponent
) : (String) -> Unit {
    override fun invoke(masterPassword: String) {
        component.changePinListener?.invoke(masterPassword)
    }
}
