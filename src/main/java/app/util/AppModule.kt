package app.util

import android.content.Context
import android.os.Build
import java.security.KeyStore

object AppModule {
    /**
     * Called once biometry is switched off after an error (no enrolment left, key invalidated):
     * makes sure the "BiometryKey" keystore entry is gone even when the removal of the stored
     * encrypted PIN failed before the key was reached.
     */
    fun resetBiometry(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (keyStore.containsAlias("BiometryKey")) {
                keyStore.deleteEntry("BiometryKey")
            }
        } catch (e: Exception) {
            android.util.Log.w("Biometry", "BiometryKey could not be removed", e)
        }
    }
}
