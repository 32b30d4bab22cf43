/*
 * Keeps a login's username and password in encrypted preferences, guarded by an RSA key pair
 * stored in the Android keystore under the alias privateKey. saveCredentials creates the pair.
 * generateAndStoreKey then hashes a random IV with the given password, RSA-encrypts the result
 * into cachedKey and persists salt and IV. persistCredentials encrypts the password with the
 * decrypted cache. loadCredentials needs that cache, which exists only after saveCredentials or a
 * matching verifyPin in the same process.
 */
package app.crypto

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import android.util.Log
import app.api.ErrorReporter
import app.encoding.BinaryEncoder
import app.model.LoginCredentials
import com.elrilio.shared.crypto.JNIBridge
import com.google.common.hash.Hashing
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal

internal class KeystoreCipher(
  private val context: Context,
  private val prefsProvider: PrefsProvider,
  private val exceptionLogger: ErrorReporter
) {
  private val random = SecureRandom()
  private val lock = Any()
  /**
   * The only mutable state, always read and written under lock. It holds RSA ciphertext or null,
   * never the derived key string itself.
   */
  private var cachedKey: ByteArray? = null
  private val RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPPadding"
  private val RSA_PKCS1_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

  companion object {
    /**
     * This alphabet has 62 characters. (nextDouble() * 62).toInt() falls in 0..61 because
     * nextDouble is below 1, so every index is valid.
     */
    private val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        .toCharArray()

    // Encrypts with the native CBC cipher, keyed by the key's character part
    fun encryptToBase64(plainText: String?, key: Pair<ByteArray, CharArray>): String? {
      if (plainText == null) {
        return null
      }
      val data = plainText.toByteArray(charset("UTF-8"))
      // Only the decrypted key string is used as cipher key bytes. key.first, the RSA ciphertext,
      // is ignored here.
      val keyBytes = String(key.second).toByteArray(charset("UTF-8"))
      return Base64.encodeToString(JNIBridge.encryptCbc(data, keyBytes), Base64.NO_WRAP)
    }
  }

  fun saveCredentials(
    encryptedPassword: String,
    loginCredentials: LoginCredentials
  ): Boolean {
    val timeStart = System.currentTimeMillis()
    return try {

      // The certificate is valid from now until one year later. Generating again under the same
      // alias replaces the earlier pair, so values encrypted with the old pair no longer decrypt.
      val start = Calendar.getInstance()
      val end = Calendar.getInstance()

      end.add(Calendar.YEAR, 1)

      val spec = KeyPairGeneratorSpec.Builder(context)
        .setAlias("privateKey")
        .setSubject(X500Principal("CN=Sample Name, O=Android Authority"))
        .setSerialNumber(BigInteger.ONE)
        .setStartDate(start.time)
        .setEndDate(end.time)
        .build()

      val rsaKeyGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
      rsaKeyGenerator.initialize(spec)
      rsaKeyGenerator.genKeyPair()

      val timeElapsed = System.currentTimeMillis() - timeStart
      Log.d("crypto", "Time to save privateKey: $timeElapsed ms")

      true
    } catch (ex: Exception) {
      exceptionLogger.captureException(ex)
      false
    }.let { s ->
      if (s) {
        try {
          generateAndStoreKey(encryptedPassword)
          persistCredentials(loginCredentials)
        } catch (e: Exception) {
          exceptionLogger.captureException(e)
          false
        }
      } else {
        false
      }
    }
  }

  /**
   * Copies the cache under lock and decrypts outside it, so the keystore call does not hold the
   * lock. Returns the ciphertext paired with the characters of the decrypted key string. Returns
   * null if nothing is cached or decryption fails.
   */
  fun loadKey(): Pair<ByteArray, CharArray>? {
    val encrypted = synchronized(lock) {
      cachedKey?.copyOf()
    }
    if (encrypted == null) return null
    return decryptRsa(encrypted, RSA_OAEP_TRANSFORMATION)?.let { pwd ->
      Pair(encrypted, pwd.toCharArray())
    }
  }

  /**
   * A missing entry makes getEntry return null, and the non-null cast then throws. That failure,
   * like any other, is reported and gives null.
   */
  private fun decryptRsa(encrypted: ByteArray, transformation: String): String? {
    return try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      // The AndroidKeyStore must be loaded before getEntry can be used. The null argument means no
      // load parameters are passed.
      keyStore.load(null)

      val timeStart = System.currentTimeMillis()

      val privateKey =
        (keyStore.getEntry("privateKey", null) as KeyStore.PrivateKeyEntry).privateKey

      val timeElapsed = System.currentTimeMillis() - timeStart
      Log.d("crypto", "Load from keystore decrypting: $timeElapsed ms")

      val cipher = Cipher.getInstance(transformation)
      cipher.init(Cipher.DECRYPT_MODE, privateKey)

      val cIS = CipherInputStream(ByteArrayInputStream(encrypted), cipher)
      val values = ArrayList<Byte>()
      // Reads one byte at a time until -1. The cipher finishes only at end of stream, so the last
      // block arrives before -1.
      var nextByte = cIS.read()
      while (nextByte != -1) {
        values.add(nextByte.toByte())
        nextByte = cIS.read()
      }
      val bytes = ByteArray(values.size)
      for (i in bytes.indices) {
        bytes[i] = values[i]
      }

      // Decodes as UTF-8, the same encoding encryptRsa applies before encrypting.
      String(bytes, 0, bytes.size, Charset.forName("UTF-8"))
    } catch (e: Exception) {
      exceptionLogger.captureException(e)
      null
    }
  }

  /**
   * Encrypts with the public key from the certificate of the same entry, using the OAEP
   * transformation. Only decryptRsa, using the matching private key, can reverse it. RSA accepts
   * only inputs shorter than the key size.
   */
  fun encryptRsa(data: String): ByteArray? {
    return try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)

      val timeStart = System.currentTimeMillis()

      val privateKey = (
          keyStore.getEntry("privateKey", null) as KeyStore.PrivateKeyEntry
          ).certificate.publicKey as RSAPublicKey

      val timeElapsed = System.currentTimeMillis() - timeStart
      Log.d("crypto", "Load from keystore crypting: $timeElapsed ms")

      val cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION)
      cipher.init(Cipher.ENCRYPT_MODE, privateKey)

      val outputStream = ByteArrayOutputStream()
      val cipherStream = CipherOutputStream(outputStream, cipher)
      cipherStream.write(data.toByteArray(charset("UTF-8")))
      // close runs the cipher's final step. Without it the output buffer would stay empty.
      cipherStream.close()

      outputStream.toByteArray()
    } catch (e: Exception) {
      exceptionLogger.captureException(e)
      null
    }
  }

  fun loadCredentials(): LoginCredentials? {
    // Stops with null unless a cached key exists, that is, after saveCredentials or a matching
    // verifyPin.
    val key = loadKey() ?: return null
    val prefs = prefsProvider.getPrefs()
    val uuid = prefs.getString("3cc42200-e49c-11eb-92eb-00155db9a44a", null)
    val password = prefs.getString("421fb0d4-e49c-11eb-a1b0-00155db9a44a", null)?.let { ct ->
      try {
        val pwd = Base64.decode(ct, Base64.NO_WRAP)
        // The key bytes are the UTF-8 bytes of the decrypted key string, the same bytes
        // encryptToBase64 used when persisting.
        JNIBridge.decryptCbc(pwd, String(key.second).toByteArray(charset("UTF-8")))
      } catch (e: Exception) {
        exceptionLogger.captureException(e)
        null
      }
    }
    return try {
      // A missing username, a missing password or a failed decrypt each lead to null.
      if (uuid == null || password == null) {
        null
      } else {
        LoginCredentials(uuid, password)
      }
    } catch (e: Exception) {
      exceptionLogger.captureException(e)
      null
    }
  }

  // Hashes iv + password and keeps the result RSA-encrypted in memory
  fun encryptAndCacheKey(
    encryptedPassword: String,
    iv: String
  ): Boolean {
    val payload = "$iv$encryptedPassword"
    // Example: a 64-character IV followed by the password gives a 32-byte SHA-256 digest, which
    // BinaryEncoder.codec encodes before RSA. The same IV and password always give the same
    // plaintext, which is why verifyPin can rebuild the cache. Charset.defaultCharset means
    // non-ASCII input hashes according to the platform default.
    val hash = Hashing.sha256().hashString(payload, Charset.defaultCharset()).asBytes()
    val outputFormat = "HEX"
    val encoded = if (outputFormat == "B64") {
      Base64.encodeToString(hash, Base64.NO_WRAP)
    } else {
      BinaryEncoder.codec.encode(hash)
    }
    val encrypted = encryptRsa(encoded)
    return if (encrypted != null) {
      synchronized(lock) {
        // Stores a copy, so the caller's array and the cache never share memory.
        cachedKey = encrypted.copyOf()
      }
      true
    } else {
      false
    }
  }

  /**
   * Checks the PIN against the salted hash generateAndStoreKey stored, hashed and written out the
   * same way. On a match the key is cached again from the stored IV, as saveCredentials left it,
   * so loadCredentials works after a restart. False when no PIN is stored, the PIN differs or a
   * keystore step fails.
   */
  fun verifyPin(pin: String): Boolean {
    val prefs = prefsProvider.getPrefs()
    // The salt is stored as plain text. The hash and the IV are stored RSA-encrypted and
    // Base64-encoded, so they need decryptRsa.
    val salt = prefs.getString("31b77204-e49c-11eb-99bf-00155db9a44a", null) ?: return false
    val storedHash = prefs.getString("2cb60f4a-e49c-11eb-aade-00155db9a44a", null)
      ?.let { decryptRsa(Base64.decode(it, Base64.NO_WRAP), RSA_OAEP_TRANSFORMATION) }
      ?: return false
    val hash = Hashing.sha256().hashString("$salt$pin", Charset.defaultCharset()).asBytes()
    if (BinaryEncoder.codec.encode(hash) != storedHash) {
      return false
    }
    val iv = prefs.getString("37860ccc-e49c-11eb-9617-00155db9a44a", null)
      ?.let { decryptRsa(Base64.decode(it, Base64.NO_WRAP), RSA_OAEP_TRANSFORMATION) }
      ?: return false
    // The PIN takes the place of encryptedPassword from save time. The hashes match only if
    // saveCredentials was given this same string, so the rebuilt cache equals the original.
    return encryptAndCacheKey(pin, iv)
  }

  private fun generateAndStoreKey(encryptedPassword: String) {
    // 64 random characters from ALPHABET form the IV that feeds the cached key.
    val randomIv = CharArray(64) { ALPHABET[(random.nextDouble() * ALPHABET.size).toInt()] }
      .let { String(it) }
    // The cache is filled before anything is written. If caching fails, nothing is stored.
    if (!encryptAndCacheKey(encryptedPassword, randomIv)) {
      return
    }
    val stored = try {
      // A separate 16-character salt, used only for the hash that verifyPin checks.
      val randomSalt = CharArray(16) {
        ALPHABET[(random.nextDouble() * ALPHABET.size).toInt()]
      }.let { String(it) }
      val saltedPassword = "$randomSalt$encryptedPassword"
      val hash = Hashing.sha256().hashString(saltedPassword, Charset.defaultCharset()).asBytes()
      val outputFormat = "HEX"
      val encodedKey = if (outputFormat == "B64") {
        Base64.encodeToString(hash, Base64.NO_WRAP)
      } else {
        BinaryEncoder.codec.encode(hash)
      }
      // An empty encoding, or an RSA failure on either the hash or the IV, leaves the chain null
      // and falls through to false.
      encodedKey.takeIf { it.isNotEmpty() }
        ?.let { encryptRsa(it) }
        ?.let { encryptedSalt ->
          val iv = encryptRsa(randomIv)
          if (iv == null) {
            false
          } else {
            val b64Salt = Base64.encodeToString(encryptedSalt, Base64.NO_WRAP)
            val b64Iv = Base64.encodeToString(iv, Base64.NO_WRAP)

            val prefs = prefsProvider.getPrefs()
            val edit = prefs.edit()

            edit.putString("2cb60f4a-e49c-11eb-aade-00155db9a44a", b64Salt)
            // The salt is written unencrypted because verifyPin needs it to recompute the hash.
            edit.putString("31b77204-e49c-11eb-99bf-00155db9a44a", randomSalt)
            edit.putString("37860ccc-e49c-11eb-9617-00155db9a44a", b64Iv)

            // The result of commit is ignored, so true is returned even if the write fails.
            edit.commit()
            true
          }
        } ?: false
    } catch (e: Exception) {
      exceptionLogger.captureException(e)
      false
    }
    // Without stored key material the cached key is dropped
    if (!stored) {
      // Clearing the cache keeps persistCredentials from encrypting with a key that verifyPin
      // could not rebuild later.
      synchronized(lock) {
        cachedKey = null
      }
    }
  }

  private fun persistCredentials(loginCredentials: LoginCredentials): Boolean {
    // Returns false when no key is cached. Only the password is encrypted; the username is stored
    // unchanged.
    val derivedKey = loadKey() ?: return false
    return try {
      val ciphertext = encryptToBase64(loginCredentials.password, derivedKey) ?: return false
      val uuid = loginCredentials.username

      val prefs = prefsProvider.getPrefs()
      val edit = prefs.edit()

      edit.putString("3cc42200-e49c-11eb-92eb-00155db9a44a", uuid)
      edit.putString("421fb0d4-e49c-11eb-a1b0-00155db9a44a", ciphertext)
      edit.commit()
      true
    } catch (e: Exception) {
      exceptionLogger.captureException(e)
      false
    }
  }
}
