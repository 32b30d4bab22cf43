package app.sjcljson

import android.util.Base64
import app.sjcl.SjclMessage
import com.elrilio.shared.crypto.JNIBridge
import java.security.SecureRandom
import org.json.JSONObject

/**
 * An SJCL message in SJCL's JSON form: iv, salt and ct in base64, iter, ks and ts (bits).
 */
class JsonSjclMessage(data: String) : SjclMessage {
    private val json = JSONObject(data)

    override fun cipherData(): ByteArray = Base64.decode(json.getString("ct"), Base64.DEFAULT)
    override fun initVector(): ByteArray = Base64.decode(json.getString("iv"), Base64.DEFAULT)
    override fun salt(): ByteArray = Base64.decode(json.getString("salt"), Base64.DEFAULT)
    override fun iterations(): Int = json.getInt("iter")
    override fun tagSize(): Int = json.getInt("ts")

    companion object {
        /**
         * Encrypts text under password as sjcl.encrypt does: random 8-byte salt and 16-byte iv,
         * AES-CCM with a 64-bit tag.
         */
        fun encrypt(text: String, password: String, ks: Int, iter: Int): String {
            val random = SecureRandom()
            val salt = ByteArray(8).also { random.nextBytes(it) }
            val iv = ByteArray(16).also { random.nextBytes(it) }
            val ts = 64
            val ct = JNIBridge.encryptSjcl(
                text.toByteArray(Charsets.UTF_8), iv, password.toByteArray(Charsets.UTF_8),
                salt, iter, ks, ts / 8
            )
            return JSONObject()
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("v", 1)
                .put("iter", iter)
                .put("ks", ks)
                .put("ts", ts)
                .put("mode", "ccm")
                .put("adata", "")
                .put("cipher", "aes")
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                .toString()
                .replace("\\/", "/") // SJCL's own parser takes no escaped slash
        }
    }
}
