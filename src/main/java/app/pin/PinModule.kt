package app.pin

import android.content.Context
import app.api.ClientOptions
import app.crypto.KeystoreCipher
import app.crypto.PrefsProvider

/**
 * The PIN lock's store: keystoreCipher keeps the credentials under a key derived from the PIN,
 * storedUserName() tells whether (and for whom) a PIN is set, verifyPin(pin) unlocks with a PIN.
 */
class PinModule(context: Context, options: ClientOptions) {
    private val prefsProvider = PrefsProvider(context, options)
    internal val keystoreCipher = KeystoreCipher(context, prefsProvider, options.getCallback())

    /**
     * The user name saved together with the PIN, or null when no PIN is set up (never created,
     * or cleared by a logout). It is stored in plain form, so it is readable without the PIN.
     */
    fun storedUserName(): String? =
        prefsProvider.getPrefs().getString("3cc42200-e49c-11eb-92eb-00155db9a44a", null)

    /**
     * Checks the PIN against the stored salted hash. On a match the in-memory key is derived
     * again, so the stored credentials can be loaded after a restart.
     */
    fun verifyPin(pin: String): Boolean = keystoreCipher.verifyPin(pin)
}
