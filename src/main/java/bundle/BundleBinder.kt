/*
 * Delegates to Bundle's own putBinder, because Kotlin prefers members over extensions.
 */
package bundle

import android.os.Bundle
import android.os.IBinder

inline fun Bundle.putBinder(key: String, binder: IBinder?) {
    putBinder(key, binder);
}
