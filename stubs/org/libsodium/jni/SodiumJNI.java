// Stand-in for libsodium-jni's org.libsodium.jni.SodiumJNI (com.github.joshjdevl.libsodiumjni),
// whose native library is Android-only. Same static signatures as the app calls; each hands on to
// libsodium through com.goterl:lazysodium-java (its bundled desktop library, loaded through JNA).
package org.libsodium.jni;

import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.utils.LibraryLoader;
import com.sun.jna.NativeLong;

public class SodiumJNI {
    static final SodiumJava SODIUM = new SodiumJava(LibraryLoader.Mode.BUNDLED_ONLY);

    public static int sodium_init() {
        return SODIUM.sodium_init();
    }

    public static void randombytes_buf(byte[] buf, int size) {
        SODIUM.randombytes_buf(buf, size);
    }

    public static int crypto_pwhash(byte[] out, int outlen, byte[] passwd, int passwdlen, byte[] salt,
                                    int opslimit, int memlimit, int alg) {
        return SODIUM.crypto_pwhash(out, outlen, passwd, passwdlen, salt, opslimit, new NativeLong(memlimit), alg);
    }

    /**
     * These size functions return fixed constants from lazysodium's Box interface, whereas
     * libsodium-jni's native versions ask the loaded libsodium at run time; the values agree only
     * while both use the same libsodium sizes.
     */
    public static int crypto_box_publickeybytes() {
        return Box.PUBLICKEYBYTES;
    }

    public static int crypto_box_secretkeybytes() {
        return Box.SECRETKEYBYTES;
    }

    public static int crypto_box_sealbytes() {
        return Box.SEALBYTES;
    }

    public static int crypto_box_keypair(byte[] pk, byte[] sk) {
        return SODIUM.crypto_box_keypair(pk, sk);
    }

    public static int crypto_box_seed_keypair(byte[] pk, byte[] sk, byte[] seed) {
        return SODIUM.crypto_box_seed_keypair(pk, sk, seed);
    }

    public static int crypto_box_seal(byte[] c, byte[] m, int mlen, byte[] pk) {
        return SODIUM.crypto_box_seal(c, m, mlen, pk);
    }

    public static int crypto_box_seal_open(byte[] m, byte[] c, int clen, byte[] pk, byte[] sk) {
        return SODIUM.crypto_box_seal_open(m, c, clen, pk, sk);
    }

    public static int crypto_generichash(byte[] out, int outlen, byte[] in, int inlen, byte[] key, int keylen) {
        return SODIUM.crypto_generichash(out, outlen, in, inlen, key, keylen);
    }
}
