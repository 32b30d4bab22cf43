/*
 * Carries out one bridge command on a CryptoAdapter: the command name picks an adapter method, or
 * the inline random-bytes branch, which resolves the promise itself. Any exception thrown along
 * the way becomes a rejection for the same promise id.
 */
package app.crypto.adapter

import app.encoding.BinaryEncoder
import app.sodium.SodiumLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.libsodium.jni.SodiumJNI

class HandleCryptoCommandBlock(
    private val adapter: CryptoAdapter,
    private val command: String,
    private val promiseId: String,
    private val payload: String) {

    /**
     * Suspends until the chosen operation finishes. A command name matching no branch does
     * nothing, so neither callback fires for that promise.
     */
    suspend operator fun invoke() {
        try {
            when (command) {
                "cryptoKdf" -> {
                    adapter.pwHash(promiseId, payload)
                }
                "cryptoCreateKeyPair" -> {
                    adapter.createKeyPair(promiseId)
                }
                "cryptoCreateSeedKeyPair" -> {
                    adapter.createSeedKeyPair(promiseId, payload)
                }
                "cryptoHashSHA" -> {
                    adapter.hashSha(promiseId, payload)
                }
                "cryptoGenericHash" -> {
                    adapter.genericHash(promiseId, payload)
                }
                "cryptoDecryptSJCL" -> {
                    adapter.decryptSjcl(promiseId, payload)
                }
                "cryptoEncryptSJCL" -> {
                    adapter.encryptSjcl(promiseId, payload)
                }
                "cryptoBoxSeal" -> {
                    adapter.boxSeal(promiseId, payload)
                }
                "cryptoBoxSealOpen" -> {
                    adapter.boxSealOpen(promiseId, payload)
                }
                "cryptoRandomString" -> {
                    adapter.randomString(promiseId, payload)
                }
                "cryptoRandomBytesBuf" -> {
                    val length = JSONObject(payload).getInt("length")
                    // Touching the loader initialises the native sodium library
                    SodiumLoader.initResult
                    // The requested length is the byte count before encoding, so 16 gives 16
                    // random bytes.
                    val bytes = ByteArray(length)
                    SodiumJNI.randombytes_buf(bytes, bytes.size)
                    val stringBytes = BinaryEncoder.codec.encode(bytes)
                    adapter.resolvePromise(promiseId, stringBytes)
                }
            }
        } catch (e: Exception) {
            // The error text names the command, as in "cryptoKdf CryptoModuleError: " followed by
            // the exception message.
            val error = "$command CryptoModuleError: ${e.message}"
            withContext(Dispatchers.Main) {
                adapter.rejectCallback?.invoke(promiseId, error)
            }
        }
    }
}
