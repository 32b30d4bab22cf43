package app.crypto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import x6.g_2
import x6.p_2

internal object EncryptedPrefsFactory {

  fun openEncryptedPrefs(
    context: Context,
    fileName: String
  ): SharedPreferences {
    // Below API 23 the file is opened as plain private SharedPreferences, without encryption.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    // SIV is deterministic, so equal names encrypt equally and stay findable; GCM is randomized.
    val keyScheme = i2.a_2.b_2.AES256_SIV
    val valueScheme = i2.a_2.c_2.AES256_GCM

    a7.b_2.a
    p_2.e(a7.a_2(), true)
    p_2.f(a7.c_2())
    y6.a_2.a()

    // Key and value keysets are both wrapped by the same master key in the Android keystore
    val keyBuilder = b7.a_2.a_3()
    keyBuilder.e = keyScheme.f
    keyBuilder.c(context, "__androidx_security_crypto_encrypted_prefs_key_keyset__", fileName)
    keyBuilder.c = "android-keystore://EncryptedSecureStorageMasterKey"
    val keyManager = synchronized(keyBuilder) {
      if (keyBuilder.c != null) {
        keyBuilder.d = keyBuilder.b()
      }
      keyBuilder.f = keyBuilder.a()
      b7.a_2(keyBuilder)
    }
    val keyHandle: g_2 = synchronized(keyManager) {
      keyManager.b.a()
    }

    // Same steps as the key keyset, with its own keyset name and the GCM scheme.
    val valueBuilder = b7.a_2.a_3()
    valueBuilder.e = valueScheme.f
    valueBuilder.c(context, "__androidx_security_crypto_encrypted_prefs_value_keyset__", fileName)
    valueBuilder.c = "android-keystore://EncryptedSecureStorageMasterKey"
    val valueManager = synchronized(valueBuilder) {
      if (valueBuilder.c != null) {
        valueBuilder.d = valueBuilder.b()
      }
      valueBuilder.f = valueBuilder.a()
      b7.a_2(valueBuilder)
    }
    val valueHandle: g_2 = synchronized(valueManager) {
      valueManager.b.a()
    }

    val deterministicAead = keyHandle.a(x6.c_2::class.java)
    val aead = valueHandle.a(x6.a_2::class.java)

    return i2.a_2(
      fileName,
      context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
      aead,
      deterministicAead
    )
  }

  /**
   * Each call reopens the file and rebuilds both keysets; null when the key is absent.
   */
  fun readEncryptedString(context: Context, key: String?, sharedPrefsFileName: String): String? {
    return openEncryptedPrefs(context, sharedPrefsFileName).getString(key, null)
  }

  /**
   * commit() writes synchronously and blocks until stored, hence the ApplySharedPref suppression.
   */
  @SuppressLint("ApplySharedPref")
  fun writeEncryptedString(context: Context, key: String?, value: String?, sharedPrefsFileName: String) {
    openEncryptedPrefs(context, sharedPrefsFileName)
      .edit()
      .putString(key, value)
      .commit()
  }
}
