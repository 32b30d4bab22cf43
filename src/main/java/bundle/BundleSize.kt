/*
 * Both functions delegate to Bundle's own putSize and putSizeF members, which Kotlin resolves
 * ahead of these extensions.
 */
package bundle

import android.os.Bundle
import android.util.Size
import android.util.SizeF

inline fun Bundle.putSize(key: String, size: Size?) {
    putSize(key, size)
}

inline fun Bundle.putSizeF(key: String, sizeF: SizeF?) {
    putSizeF(key, sizeF)
}
