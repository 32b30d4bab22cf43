package app.sjcl

/**
 * One SJCL-encrypted message; tagSize is in bits.
 */
interface SjclMessage {
    fun cipherData(): ByteArray
    fun initVector(): ByteArray
    fun salt(): ByteArray
    fun iterations(): Int
    fun tagSize(): Int
}
