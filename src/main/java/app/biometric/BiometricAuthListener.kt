package app.biometric

/**
 * The PIN flows' name for the biometric prompt's callback.
 */
typealias BiometricAuthListener = app.biometry.BiometryResultCallback
