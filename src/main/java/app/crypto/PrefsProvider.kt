/*
 * Hands out the encrypted preference file cryptor_prefs, calling options.flush() before each open.
 */
package app.crypto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.api.Flushable

@SuppressLint("ApplySharedPref")
internal class PrefsProvider(
  private val context: Context,
  private val options: Flushable
) {
  fun getPrefs(): SharedPreferences {
    options.flush()
    return EncryptedPrefsFactory.openEncryptedPrefs(context, "cryptor_prefs")
  }
}
