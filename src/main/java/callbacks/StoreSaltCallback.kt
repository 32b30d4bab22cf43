package callbacks

import app.crypto.EncryptedPrefsFactory
import app.model.StringValue
import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * storeCryptoKeys (and the salt of shareLoginCredentials): stores the salt in "cryptor_prefs",
 * under the key autofill reads it from.
 */
class StoreSaltCallback(
    private val component: PasswordManagerComponent
) : (StringValue) -> Unit {
    override fun invoke(salt: StringValue) {
        storeInCryptorPrefs(component, "6840d904-8f10-11ec-b109-00155d7fefa2", salt.value())
    }
}

/** Writes one value into the encrypted "cryptor_prefs"; a failure is reported. */
internal fun storeInCryptorPrefs(component: PasswordManagerComponent, key: String, value: String) {
    try {
        component.options.flush()
        EncryptedPrefsFactory.writeEncryptedString(component.context, key, value, "cryptor_prefs")
    } catch (e: Exception) {
        component.options.getCallback().captureException(e)
    }
}
