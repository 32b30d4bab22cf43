package app.sodium

import org.libsodium.jni.NaCl
import org.libsodium.jni.Sodium

/**
 * Loads libsodium and runs sodium_init once, on the first touch of initResult.
 */
object SodiumLoader {
    val initResult: Sodium by lazy { NaCl.sodium() }
}
