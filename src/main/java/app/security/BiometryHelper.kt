package app.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.biometry.BiometryResultCallback
import app.crypto.EncryptedData
import app.crypto.EncryptedPrefsFactory
import com.elrilio.android.R
import org.json.JSONObject
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Biometric unlock: the PIN is kept encrypted under the AndroidKeyStore key "BiometryKey", which
 * only a strong biometric authentication releases.
 */
object BiometryHelper {
    private const val KEY_NAME = "BiometryKey"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val ENTRY_KEY = "60692eb6-e2ea-11eb-8d34-00155d66b226"

    /**
     * The encrypted PIN stored in the given encrypted preferences file, or null when biometry was
     * never enabled (or was disabled).
     */
    fun cryptor(context: Context, fileName: String): EncryptedData? {
        val json = EncryptedPrefsFactory.readEncryptedString(context, ENTRY_KEY, fileName) ?: return null
        val entry = JSONObject(json)
        return EncryptedData(
            Base64.decode(entry.getString("ct"), Base64.NO_WRAP),
            Base64.decode(entry.getString("iv"), Base64.NO_WRAP)
        )
    }

    /**
     * Unlock: asks for a biometric authentication that releases the key to decrypt data. Throws
     * UnrecoverableKeyException or KeyPermanentlyInvalidatedException when the key is gone or was
     * invalidated by a new enrolment.
     */
    @RequiresApi(23)
    fun prompt(activity: FragmentActivity, data: EncryptedData, callback: BiometryResultCallback) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val key = keyStore.getKey(KEY_NAME, null) ?: throw UnrecoverableKeyException("$KEY_NAME is missing")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.iv))
        showPrompt(activity, cipher, callback)
    }

    /**
     * Enable: asks for a biometric authentication that releases a (new or existing) key to
     * encrypt the PIN; the callback stores the result.
     */
    @RequiresApi(23)
    fun authenticate(activity: FragmentActivity, callback: BiometryResultCallback) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        showPrompt(activity, cipher, callback)
    }

    @RequiresApi(23)
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        (keyStore.getKey(KEY_NAME, null) as SecretKey?)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            KEY_NAME,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) setInvalidatedByBiometricEnrollment(true)
            }
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun showPrompt(activity: FragmentActivity, cipher: Cipher, callback: BiometryResultCallback) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.app_name))
            .setNegativeButtonText(activity.getString(android.R.string.cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    callback.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    callback.onAuthenticationSucceeded(result)
                }
            }
        )
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
}
