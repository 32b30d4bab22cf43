/*
 * Calls addSuppressed directly, and final stops subclasses from overriding suppress again.
 */
package suppression.impl

import suppression.Suppressor

open class DirectSuppressor : Suppressor() {
    final override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
