package callbacks

import app.model.LoginCredentials
import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * shareLoginCredentials: stores the signed-in user in "cryptor_prefs", under the key
 * PasswordManagerComponent.cachedUser and Sentry's beforeSend read.
 */
class LoginCallback(
    private val component: PasswordManagerComponent
) : (LoginCredentials) -> Unit {
    override fun invoke(credentials: LoginCredentials) {
        storeInCryptorPrefs(component, "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2", credentials.username)
    }
}
