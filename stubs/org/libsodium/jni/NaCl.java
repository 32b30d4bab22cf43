// Stand-in for libsodium-jni's org.libsodium.jni.NaCl: instead of loading the Android-only
// "sodiumjni" library, it runs sodium_init through the SodiumJNI stand-in (lazysodium-java).
package org.libsodium.jni;

public class NaCl {
    private static final Sodium SODIUM_INSTANCE = new Sodium();

    private NaCl() {
    }

    public static Sodium sodium() {
        SodiumJNI.sodium_init();
        return SODIUM_INSTANCE;
    }
}
