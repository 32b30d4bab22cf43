package app.cryptor

import android.util.Base64
import app.model.Account
import app.model.LoginCredentials
import app.model.StringValue
import com.elrilio.shared.crypto.JNIBridge

/**
 * Opens an account's secret for autofill.
 *
 * Format: Account.secret is Base64 (no wrap) of JNIBridge.encryptCbc output (IV then AES-CBC
 * ciphertext), the same form KeystoreCipher.encryptToBase64 writes. The key text is the salt the
 * web app stored (key; empty when none) followed by the master password, salt first as in
 * KeystoreCipher's salted keys. The plaintext is the JSON the web app keeps for the secret, with
 * the password under "value".
 */
class Cryptor {
    var key: StringValue? = null

    /**
     * Throws when the secret is not Base64 or does not open with this key.
     */
    fun decrypt(account: Account, credentials: LoginCredentials): String {
        val keyText = (key?.value ?: "") + credentials.password
        val data = Base64.decode(account.secret, Base64.NO_WRAP)
        return JNIBridge.decryptCbc(data, keyText.toByteArray(Charsets.UTF_8))
    }
}
