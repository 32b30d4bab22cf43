/*
 * Exercises the crypto commands of MainActivity's promise bridge with fixed inputs and expected
 * outputs. Each call goes through AppDriver.promise, which returns the JavaScript MainActivity
 * evaluated to settle the promise. call() splits that into resolved or not, plus the single string
 * argument. ok() and rejected() assert the outcome, and every rejection text must start with the
 * command name followed by "CryptoModuleError: ". Results such as key pairs come back as JSON text
 * inside that string, and the tests parse them again.
 */
package crypto

import com.elrilio.android.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppDriver
import testutil.AppDriver.promise

/** The crypto promise commands, called on MainActivity's bridge as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class CryptoCommandsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppDriver.start().get()
        AppDriver.idle()
    }

    /** The promise's outcome: resolved or not, and the text it settled with. */
    private fun call(command: String, data: JSONObject): kotlin.Pair<Boolean, String> {
        val js = promise(activity, command, data.toString())
        // Everything after the first quote-comma-space is the JSON-encoded argument. Dropping the
        // closing parenthesis and wrapping it in brackets lets JSONArray unescape it. For
        // resolvePromiseById("7", "x\"y"), for example, the argument "x\"y" parses to x"y.
        val arg = js.substringAfter("\", ").removeSuffix(")")
        // A resolve script counts as success; anything else, the reject form included, counts as
        // rejection.
        return js.startsWith("window.SPBridge.resolvePromiseById") to JSONArray("[$arg]").getString(0)
    }

    private fun ok(command: String, data: JSONObject): String {
        val (resolved, text) = call(command, data)
        assertTrue("$command rejected: $text", resolved)
        return text
    }

    private fun rejected(command: String, data: JSONObject): String {
        val (resolved, text) = call(command, data)
        assertTrue("$command resolved: $text", !resolved)
        // The prefix makes the failure text name the command that failed.
        assertTrue(text, text.startsWith("$command CryptoModuleError: "))
        return text
    }

    /**
     * Values keep their Kotlin types, so numbers go into the payload as JSON numbers, not strings.
     */
    private fun json(vararg pairs: kotlin.Pair<String, Any>) = JSONObject(pairs.toMap())

    @Test
    fun sealedBoxOpensWithItsKeyPair() {
        val pair = JSONObject(ok("cryptoCreateKeyPair", JSONObject()))
        assertEquals("x25519", pair.getString("keyType"))
        val sealed = ok("cryptoBoxSeal", json("data" to "vault entry ü", "publicKey" to pair.getString("publicKey")))
        // Sealing adds 48 bytes to the plaintext, and the output is hex at two characters per
        // byte. "vault entry ü" is 14 UTF-8 bytes, so the result is 62 bytes, or 124 characters.
        assertEquals((48 + "vault entry ü".toByteArray().size) * 2, sealed.length)
        // The field names serve other roles here: signature carries the sealed box, message the
        // public key and pubKey the private key.
        val opened = ok("cryptoBoxSealOpen", json("signature" to sealed,
            "message" to pair.getString("publicKey"), "pubKey" to pair.getString("privateKey")))
        assertEquals("vault entry ü", opened)
        val other = JSONObject(ok("cryptoCreateKeyPair", JSONObject()))
        // A different key pair cannot open the box, so the command rejects.
        rejected("cryptoBoxSealOpen", json("signature" to sealed,
            "message" to other.getString("publicKey"), "pubKey" to other.getString("privateKey")))
    }

    @Test
    fun seedGivesTheSamePairTwice() {
        // A 32-byte seed written as 64 hex characters.
        val seed = json("seed" to "009e604a6e419cd6a010ed980eea3d8a101112131415161718191a1b1c1d1e1f")
        val first = ok("cryptoCreateSeedKeyPair", seed)
        // The same seed gives identical JSON text, so derivation from a seed is deterministic.
        assertEquals(first, ok("cryptoCreateSeedKeyPair", seed))
        assertNotEquals(JSONObject(first).getString("publicKey"), JSONObject(first).getString("privateKey"))
    }

    @Test
    fun hashesMatchKnownValues() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ok("cryptoHashSHA", json("type" to "sha256", "hashFormat" to "HEX", "data" to "abc")))
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=",
            ok("cryptoHashSHA", json("type" to "sha1", "hashFormat" to "B64", "data" to "abc")))
        // BLAKE2b-256 of "abc", unkeyed
        assertEquals("bddd813c634239723171ef3fee98579b94964e3bb1cb3e427262c8c068d52319",
            ok("cryptoGenericHash", json("hashLength" to 32, "message" to "abc", "key" to "")))
        // An unsupported hash type rejects instead of falling back to another one.
        rejected("cryptoHashSHA", json("type" to "md5", "hashFormat" to "HEX", "data" to "abc"))
    }

    @Test
    fun kdfIsArgon2id() {
        // Argon2id, t=2, m=64 MiB, p=1 of "password" under salt 00..0f, computed by another implementation
        assertEquals("3fde0023e9c90652edac14784971e4258e084751bce00b5965d995c639b15cff",
            ok("cryptoKdf", json("password" to "70617373776f7264", "salt" to "009e604a6e419cd6a010ed980eea3d8a",
                "length" to 32, "opsLimit" to 2, "memLimit" to 67108864, "algorithm" to 2)))
    }

    @Test
    fun sjclMessagesFromSjclDecrypt() {
        // Made by SJCL 1.0.8 from password "correct horse", salt "saltsalt", iv 00..0f (ks 128 and 256)
        val ks128 = """{"iv":"AAECAwQFBgcICQoLDA0ODw==","v":1,"iter":1000,"ks":128,"ts":64,"mode":"ccm","adata":"","cipher":"aes","salt":"c2FsdHNhbHQ=","ct":"fcnAjtfkf7S4C/oW5dJzGgriCGZA+WvhkCk="}"""
        // The two messages differ in key size and tag size (ts 64 and 128), so both variants of
        // each are read.
        val ks256 = """{"iv":"AAECAwQFBgcICQoLDA0ODw==","v":1,"iter":1000,"ks":256,"ts":128,"mode":"ccm","adata":"","cipher":"aes","salt":"c2FsdHNhbHQ=","ct":"lNH2HdqCfQi/Xmmd/nqGKpqKJKGUfGqIoKsD279RZ9WoVA=="}"""
        for (message in listOf(ks128, ks256)) {
            assertEquals("secret vault entry", ok("cryptoDecryptSJCL", json("key" to "correct horse", "data" to message)))
        }
        // A wrong password makes the command reject, not return garbled text.
        rejected("cryptoDecryptSJCL", json("key" to "wrong horse", "data" to ks256))
    }

    @Test
    fun encryptSjclGivesAMessageDecryptSjclOpens() {
        // options goes into the payload as a JSON string, not as a nested object.
        val options = json("ks" to 256, "iter" to 2000).toString()
        val message = ok("cryptoEncryptSJCL", json("key" to "p@ss", "data" to "héllo/wörld", "options" to options))
        val parsed = JSONObject(message)
        // The requested key size and iteration count show up in the SJCL message that is produced.
        assertEquals(256, parsed.getInt("ks"))
        assertEquals(2000, parsed.getInt("iter"))
        assertEquals("héllo/wörld", ok("cryptoDecryptSJCL", json("key" to "p@ss", "data" to message)))
    }

    @Test
    fun randomValuesHaveTheAskedShape() {
        // Every character must come from the given charset, and the length must be exactly the
        // requested 64.
        val text = ok("cryptoRandomString", json("length" to 64, "charset" to "xyz"))
        assertEquals(64, text.length)
        assertTrue(text, text.all { it in "xyz" })
        // 16 random bytes come back as 32 lowercase hex characters.
        assertTrue(ok("cryptoRandomBytesBuf", json("length" to 16)).matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun badPayloadIsRejected() {
        // Malformed hex and an empty payload both settle as rejections with the error prefix.
        rejected("cryptoBoxSealOpen", json("signature" to "not hex", "message" to "00", "pubKey" to "00"))
        rejected("cryptoBoxSeal", JSONObject())
    }
}
