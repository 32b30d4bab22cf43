/*
 * Runs each crypto command of a promise-based bridge. Every method parses a JSON payload and does
 * the work through libsodium JNI, the SJCL message classes, the native bridge or Guava hashing. It
 * then hands a string to resolvePromise, which calls resolveCallback on the main dispatcher.
 * Binary outputs become text through BinaryEncoder.codec, though hashSha can give Base64 instead.
 * No method catches anything, so a missing field, bad input or failed operation escapes as an
 * exception for the caller to report through rejectCallback. Sodium-backed methods read
 * SodiumLoader.initResult before their first SodiumJNI call.
 */
package app.crypto.adapter

import android.os.Build
import android.util.Base64
import app.encoding.BinaryEncoder
import app.sjcl.SjclMessage
import app.sjcljson.JsonSjclMessage
import app.sodium.SodiumLoader
import com.google.common.hash.Hashing
import com.elrilio.shared.crypto.JNIBridge
import java.nio.charset.Charset
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.libsodium.jni.SodiumJNI

class CryptoAdapter {

    /**
     * Both callbacks take the promise id and then a string, the result or an error text; if a
     * callback is null, the outcome is silently dropped.
     */
    var resolveCallback: ((String, String) -> Unit)? = null
    var rejectCallback: ((String, String) -> Unit)? = null

    /**
     * These eleven names are the same eleven that HandleCryptoCommandBlock dispatches on, so
     * adding a command means changing both places.
     */
    val supportedCommands = arrayListOf(
        "cryptoDecryptSJCL",
        "cryptoKdf",
        "cryptoRandomBytesBuf",
        "cryptoGenericHash",
        "cryptoBoxSealOpen",
        "cryptoBoxSeal",
        "cryptoCreateKeyPair",
        "cryptoCreateSeedKeyPair",
        "cryptoHashSHA",
        "cryptoRandomString",
        "cryptoEncryptSJCL"
    )

    suspend fun resolvePromise(promiseId: String, result: String) {
        // Callbacks always run on the main dispatcher, whatever dispatcher the crypto work ran on.
        withContext(Dispatchers.Main) {
            resolveCallback?.invoke(promiseId, result)
        }
    }

    suspend fun decryptSjcl(promiseId: String, payload: String) {

        with(JSONObject(payload)) {
            val key = getString("key")
            val data = getString("data")

            val decrypted = withContext(Dispatchers.Default) {
                val cipherText: SjclMessage = JsonSjclMessage(data)
                val password = key.toByteArray(Charset.forName("UTF-8"))

                // The tag size is stored in bits and passed in bytes, so a 128-bit tag becomes 16.
                JNIBridge.getMsgFromJni(
                    cipherText.cipherData(),
                    cipherText.initVector(),
                    password,
                    cipherText.salt(),
                    cipherText.iterations(),
                    cipherText.tagSize() / 8
                )
            }

            // If the native call returns null, the !! throws, and the dispatcher turns that into a
            // rejection.
            resolvePromise(promiseId, decrypted!!)
        }
    }

    suspend fun encryptSjcl(promiseId: String, payload: String) {
        val sjcl = with(JSONObject(payload)) {
            val key = getString("key")
            val data = getString("data")
            // The options field is parsed as its own JSON text, and ks and iter are read from it.
            val options = getString("options")
            val kdfOptions = JSONObject(options)

            val ks = kdfOptions.getInt("ks")
            val iter = kdfOptions.getInt("iter")
            // Encryption runs on the Default dispatcher, and its result string is what resolves
            // the promise.
            withContext(Dispatchers.Default) { JsonSjclMessage.encrypt(data, key, ks, iter) }
        }

        resolvePromise(promiseId, sjcl)
    }

    suspend fun randomString(promiseId: String, payload: String) {
        with(JSONObject(payload)) {
            val length = getInt("length")
            val chars = getString("charset")

            // On API 26 and above the platform's strong SecureRandom is used; older versions fall
            // back to the default constructor.
            val random = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SecureRandom.getInstanceStrong()
            } else {
                SecureRandom()
            }

            val sb = StringBuilder(length)
            // Each position picks a uniform index into the charset, so a length of 4 with charset
            // "ab" gives four draws of nextInt(2). A length of 0 gives an empty string, and an
            // empty charset makes nextInt(0) throw.
            for (i in 0 until length) sb.append(chars[random.nextInt(chars.length)])
            val str = sb.toString()
            resolvePromise(
                promiseId,
                str)
        }

    }

    suspend fun pwHash(promiseId: String, payload: String) {
        with(JSONObject(payload)) {
            val password = getString("password")
            val salt = getString("salt")
            val length = getInt("length")
            val opsLimit = getInt("opsLimit")
            val memLimit = getInt("memLimit")
            val algorithm = getInt("algorithm")

            // Touching the loader initialises the native sodium library
            SodiumLoader.initResult
            val binarySalt = BinaryEncoder.codec.decode(salt)
            // The output buffer's size is the requested key length, and a negative length throws
            // NegativeArraySizeException.
            val derivedKey = ByteArray(length)
            // Password and salt arrive encoded and are decoded to raw bytes; opsLimit, memLimit
            // and algorithm pass straight to crypto_pwhash.
            val binaryPassword = BinaryEncoder.codec.decode(password)

            SodiumJNI.crypto_pwhash(
                derivedKey,
                derivedKey.size,
                binaryPassword,
                binaryPassword.size,
                binarySalt,
                opsLimit,
                memLimit,
                algorithm
            )
            val encodedDerivedKey = BinaryEncoder.codec.encode(derivedKey)
            resolvePromise(promiseId, encodedDerivedKey)
        }
    }

    suspend fun createKeyPair(promiseId: String) {
        SodiumLoader.initResult

        // Buffer sizes come from libsodium itself, so the key lengths are never hard-coded here.
        val publicKey = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val privateKey = ByteArray(SodiumJNI.crypto_box_secretkeybytes())

        SodiumJNI.crypto_box_keypair(publicKey, privateKey)

        val binaryPublicKey = BinaryEncoder.codec.encode(publicKey)
        val binaryPrivateKey = BinaryEncoder.codec.encode(privateKey)


        val keypairJSONOBJ = JSONObject()
        keypairJSONOBJ.put("publicKey", binaryPublicKey)
        keypairJSONOBJ.put("privateKey", binaryPrivateKey)
        // The result is JSON text with publicKey, privateKey and keyType, and createSeedKeyPair
        // builds the same shape.
        keypairJSONOBJ.put("keyType",  "x25519")

        val keypairString = keypairJSONOBJ.toString()
        resolvePromise(promiseId, keypairString)
    }

    suspend fun createSeedKeyPair(promiseId: String, payload: String) {
        val seed = JSONObject(payload).getString("seed")
        with(seed) {
            SodiumLoader.initResult
            val binarySeed = BinaryEncoder.codec.decode(this)

            val publicKey = ByteArray(SodiumJNI.crypto_box_publickeybytes())
            val privateKey = ByteArray(SodiumJNI.crypto_box_secretkeybytes())
            // Unlike createKeyPair, the same seed always yields the same key pair.
            SodiumJNI.crypto_box_seed_keypair(publicKey, privateKey, binarySeed)

            val binaryPublicKey = BinaryEncoder.codec.encode(publicKey)
            val binaryPrivateKey = BinaryEncoder.codec.encode(privateKey)

            val keypairJSONOBJ = JSONObject()
            keypairJSONOBJ.put("publicKey", binaryPublicKey)
            keypairJSONOBJ.put("privateKey", binaryPrivateKey)
            keypairJSONOBJ.put("keyType",  "x25519")

            val keypairString = keypairJSONOBJ.toString()
            resolvePromise(promiseId, keypairString)
        }
    }

    suspend fun genericHash(promiseId: String, payload: String) {
        with(JSONObject(payload)) {
            val hashLen = getInt("hashLength")
            val msg = getString("message")
            val key = getString("key")

            SodiumLoader.initResult
            val hashedMsg = ByteArray(hashLen)

            // Message and key are encoded with Kotlin's UTF-8 default, not decoded through
            // BinaryEncoder, and an empty key gives libsodium a zero-length key.
            val byteMsg = msg.toByteArray()
            val byteKey = key.toByteArray()

            SodiumJNI.crypto_generichash(
                hashedMsg,
                hashLen,
                byteMsg,
                byteMsg.size,
                byteKey,
                byteKey.size
            )

            val encodedMsg = BinaryEncoder.codec.encode(hashedMsg)
            resolvePromise(promiseId, encodedMsg)
        }
    }

    suspend fun hashSha(promiseId: String, payload: String) {
        with(JSONObject(payload)) {
            val hashType = getString("type")
            val inputFormat = getString("hashFormat")
            val data = getString("data")

            val hashedData = when (hashType) {
                "sha256" -> Hashing.sha256().hashString(data, Charset.defaultCharset()).asBytes()
                "sha1" -> Hashing.sha1().hashString(data, Charset.defaultCharset()).asBytes()
                "sha512" -> Hashing.sha512().hashString(data, Charset.defaultCharset()).asBytes()
                else -> throw Exception("Invalid hash type.")
            }

            if (inputFormat == "B64") {
                // Only the exact value "B64" selects Base64 without line breaks; anything else
                // falls through to BinaryEncoder.
                resolvePromise(promiseId, Base64.encodeToString(hashedData, Base64.NO_WRAP))
            } else {
                resolvePromise(promiseId, BinaryEncoder.codec.encode(hashedData))
            }
        }
    }

    suspend fun boxSeal(promiseId: String, payload: String) {
        val message = JSONObject(payload)
        val data: String = message.getString("data")
        val publicKey: String = message.getString("publicKey")

        SodiumLoader.initResult
        val byteData = data.toByteArray()
        val binaryDecodedPublicKey = BinaryEncoder.codec.decode(publicKey)
        // A sealed box adds crypto_box_sealbytes of overhead, 48 bytes in libsodium, so a 10-byte
        // message yields a 58-byte ciphertext.
        val cipherText = ByteArray(SodiumJNI.crypto_box_sealbytes() + byteData.size)
        SodiumJNI.crypto_box_seal(
            cipherText,
            byteData,
            byteData.size,
            binaryDecodedPublicKey
        )
        val encodedCipherText = BinaryEncoder.codec.encode(cipherText)
        resolvePromise(promiseId, encodedCipherText)
    }

    suspend fun boxSealOpen(promiseId: String, payload: String) {
        val message = JSONObject(payload)
        // The ciphertext is read from the signature field, the public key from message and the
        // private key from pubKey.
        val anonymousCipherText = message.getString("signature")
        val publicKey = message.getString("message")
        val privateKey = message.getString("pubKey")

        SodiumLoader.initResult
        val binaryAnonymousCipherText = BinaryEncoder.codec.decode(anonymousCipherText)
        val binaryPublicKey = BinaryEncoder.codec.decode(publicKey)
        val binaryPrivateKey = BinaryEncoder.codec.decode(privateKey)
        // The plaintext is the ciphertext length minus the seal overhead, so 58 bytes open to 10;
        // input shorter than the overhead throws on the negative array size.
        val binaryDecryptedMessage = ByteArray(binaryAnonymousCipherText.size - SodiumJNI.crypto_box_sealbytes())

        // A wrong key or a corrupted ciphertext fails the open, and the promise is rejected.
        if (SodiumJNI.crypto_box_seal_open(
            binaryDecryptedMessage,
            binaryAnonymousCipherText,
            binaryAnonymousCipherText.size,
            binaryPublicKey,
            binaryPrivateKey
        ) != 0) throw Exception("Unable to open the sealed box.")
        // Decrypted bytes are turned into a string with BinaryEncoder's charset, not its codec.
        val decryptedMessage = String(binaryDecryptedMessage, BinaryEncoder.charset)

        resolvePromise(promiseId, decryptedMessage)
    }
}
