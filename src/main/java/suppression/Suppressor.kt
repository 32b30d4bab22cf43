/*
 * Attaches one throwable to another as suppressed. Throwable.addSuppressed is found once, by
 * reflection, when AddSuppressedHolder is first used.
 */
package suppression

import java.lang.reflect.Method

open class Suppressor {

    object AddSuppressedHolder {
        /**
         * Null when Throwable has no public addSuppressed taking a single Throwable; suppress then
         * does nothing.
         */
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java
            .methods.firstOrNull {
                it.name == "addSuppressed" &&
                        it.parameterTypes.singleOrNull() == Throwable::class.java
            }

        init {
            // Scans for getSuppressed; the match is not used.
            for (method in Throwable::class.java.methods) {
                if (method.name == "getSuppressed") {
                    break
                }
            }
        }
    }

    open fun suppress(cause: Throwable, exception: Throwable) {
        // The reflective invoke wraps errors from addSuppressed, such as self-suppression, in
        // InvocationTargetException.
        AddSuppressedHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): strategy.SuppressionStrategy {
        return strategy.DefaultSuppressionStrategy()
    }
}
