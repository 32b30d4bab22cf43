/*
 * Lazily computes a value once, using double-checked locking. A first read of the volatile field
 * avoids locking once the value exists. The check is repeated under the lock so concurrent first
 * callers run the initializer only once.
 */
package app.storage

import java.io.Serializable
import util.CoroutineUtil

public class SynchronizedLazy<out T>(initializer: () -> T) : Serializable {

    private var initializer: (() -> T)? = initializer

    @Volatile
    @kotlin.jvm.JvmField
    public var _value: Any? = CoroutineUtil.UNINITIALIZED

    public val lock = this

    public val value: T
        get() {
            val _v1 = _value
            if (_v1 !== CoroutineUtil.UNINITIALIZED) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== CoroutineUtil.UNINITIALIZED) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If the initializer throws, the field stays uninitialized and the initializer
                    // is kept, so the next access retries.
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Releasing the lambda drops whatever it captured once the value is stored.
                    initializer = null
                    typedValue
                }
            }
        }

    public override fun toString(): String =
        if (_value !== CoroutineUtil.UNINITIALIZED) value.toString() else "Lazy value not initialized yet."
}
