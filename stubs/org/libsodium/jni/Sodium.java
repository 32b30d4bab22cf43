// Stand-in for libsodium-jni's org.libsodium.jni.Sodium, the handle NaCl.sodium() returns; the app
// calls the functions on SodiumJNI, so nothing else is declared here.
package org.libsodium.jni;

public class Sodium extends SodiumJNI {
}
