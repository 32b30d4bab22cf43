package app.crypto

/**
 * The PIN flows' name for the credential store behind the PIN.
 */
internal typealias PinCredentialStore = KeystoreCipher
