package crypto

import android.content.Context
import app.model.LoginCredentials
import com.elrilio.android.MainActivity
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppDriver

/** The PIN credential store (KeystoreCipher) and its encrypted prefs, under the keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
class KeystoreCipherTest {
    @Test
    fun credentialsAreSavedAndLoadedEncrypted() {
        val activity: MainActivity = AppDriver.start().get()
        val cipher = activity.viewBinding.pinComponent.pinModule.keystoreCipher

        assertTrue(cipher.saveCredentials("2580", LoginCredentials("user@example.com", "master-secret")))
        assertEquals("master-secret", cipher.loadCredentials()!!.password)
        assertEquals("user@example.com", cipher.loadCredentials()!!.username)

        // On disk only ciphertext: neither names nor values are readable in the prefs file.
        val raw = activity.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).all.toString()
        assertFalse(raw, raw.contains("master-secret") || raw.contains("user@example.com"))
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(keyStore.containsAlias("privateKey"))
        assertTrue(keyStore.containsAlias("EncryptedSecureStorageMasterKey"))

        // Without the RSA key the cached key cannot be read back: nothing loads.
        keyStore.deleteEntry("privateKey")
        assertNull(cipher.loadCredentials())
    }
}
