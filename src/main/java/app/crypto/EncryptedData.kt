package app.crypto

/**
 * The PIN encrypted under the biometry key, with the IV its cipher drew.
 */
class EncryptedData(val ciphertext: ByteArray, val iv: ByteArray)
