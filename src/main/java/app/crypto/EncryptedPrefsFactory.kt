/*
 * Opens a SharedPreferences file whose key names and values are encrypted with the Jetpack
 * security library, and reads or writes single strings in it. Each read or write opens the file
 * again through openEncryptedPrefs, so no handle is kept between calls. Below API 23 the same file
 * name is opened as ordinary private preferences.
 */
package app.crypto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal object EncryptedPrefsFactory {

  @JvmStatic
  fun openEncryptedPrefs(
    context: Context,
    fileName: String
  ): SharedPreferences {
    // MasterKey and EncryptedSharedPreferences are not used below M. This branch returns the plain
    // private file of the same name, so values written on those devices are not encrypted.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    // SIV is deterministic, so the same key name always encrypts to the same stored name and
    // lookups by name still work. Values use GCM, which is randomized.
    val keyScheme = EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV
    val valueScheme = EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM

    // Key and value keysets are both wrapped by the same master key in the Android keystore
    val masterKey = MasterKey.Builder(context, "EncryptedSecureStorageMasterKey")
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()

    return EncryptedSharedPreferences.create(
      context,
      fileName,
      masterKey,
      keyScheme,
      valueScheme
    )
  }

  @JvmStatic
  fun readEncryptedString(context: Context, key: String?, sharedPrefsFileName: String): String? {
    // Returns null when the key is absent, because null is passed as the default.
    return openEncryptedPrefs(context, sharedPrefsFileName).getString(key, null)
  }

  /**
   * commit writes synchronously. Its Boolean result is dropped, so a failed write is not reported
   * to the caller.
   */
  @SuppressLint("ApplySharedPref")
  fun writeEncryptedString(context: Context, key: String?, value: String?, sharedPrefsFileName: String) {
    openEncryptedPrefs(context, sharedPrefsFileName)
      .edit()
      .putString(key, value)
      .commit()
  }
}
