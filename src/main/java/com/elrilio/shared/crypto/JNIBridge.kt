package com.elrilio.shared.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jcajce.spec.AEADParameterSpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * The shared crypto routines, written in the JVM (no native library).
 *
 * encryptCbc / decryptCbc format: the AES-256 key is SHA-256 of the given key bytes; the output of
 * encryptCbc is a random 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext of the data;
 * decryptCbc takes that layout and returns the plaintext as UTF-8 text.
 *
 * SJCL (its public format, mode "ccm", no adata): the key is PBKDF2-HMAC-SHA256(password, salt,
 * iterations) of ks bits; the CCM nonce is the first 15 - L bytes of the iv, where L (2..4) is the
 * number of bytes needed to write the plaintext length; the tag of tagBytes bytes ends the
 * ciphertext. getMsgFromJni has no ks: a 128/192-bit SJCL key is a prefix of the 256-bit
 * derivation, so the first key size whose tag verifies opens the message.
 */
object JNIBridge {
    private val bc = BouncyCastleProvider()
    private val random = SecureRandom()

    fun encryptCbc(data: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, cbcKey(key), IvParameterSpec(iv))
        return iv + cipher.doFinal(data)
    }

    fun decryptCbc(data: ByteArray, key: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, cbcKey(key), IvParameterSpec(data, 0, 16))
        return String(cipher.doFinal(data, 16, data.size - 16), Charsets.UTF_8)
    }

    /** SJCL decrypt; null when no key size opens the message. */
    fun getMsgFromJni(
        cipherText: ByteArray,
        iv: ByteArray,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        tagBytes: Int
    ): String? {
        val derived = pbkdf2(password, salt, iterations, 256)
        for (keyBytes in intArrayOf(32, 24, 16)) {
            try {
                val plain = ccm(Cipher.DECRYPT_MODE, derived.copyOf(keyBytes), iv,
                    cipherText.size - tagBytes, tagBytes, cipherText)
                return String(plain, Charsets.UTF_8)
            } catch (e: javax.crypto.BadPaddingException) {
                // another key size
            }
        }
        return null
    }

    /** SJCL encrypt: ciphertext with its tag appended, for the JSON field ct. */
    fun encryptSjcl(
        plainText: ByteArray,
        iv: ByteArray,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keySizeBits: Int,
        tagBytes: Int
    ): ByteArray {
        val key = pbkdf2(password, salt, iterations, keySizeBits)
        return ccm(Cipher.ENCRYPT_MODE, key, iv, plainText.size, tagBytes, plainText)
    }

    private fun cbcKey(key: ByteArray) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES")

    private fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(String(password, Charsets.UTF_8).toCharArray(), salt, iterations, bits)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", bc).generateSecret(spec).encoded
    }

    private fun ccm(mode: Int, key: ByteArray, iv: ByteArray, plainLength: Int, tagBytes: Int, input: ByteArray): ByteArray {
        var lengthBytes = 2
        while (lengthBytes < 4 && (plainLength ushr (8 * lengthBytes)) != 0) lengthBytes++
        val nonce = iv.copyOf(minOf(iv.size, 15 - lengthBytes))
        val cipher = Cipher.getInstance("AES/CCM/NoPadding", bc)
        cipher.init(mode, SecretKeySpec(key, "AES"), AEADParameterSpec(nonce, tagBytes * 8))
        return cipher.doFinal(input)
    }
}
