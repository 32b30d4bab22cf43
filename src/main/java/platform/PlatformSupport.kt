package platform

import strategy.SuppressionStrategy
import suppression.Suppressor
import suppression.impl.DirectSuppressor

/**
 * The platform's implementations; [instance] uses the direct addSuppressed call.
 */
class PlatformSupport(private val suppressor: Suppressor) {
    fun defaultStrategy(): SuppressionStrategy = suppressor.createStrategy()

    companion object {
        val instance: PlatformSupport = PlatformSupport(DirectSuppressor())
    }
}
