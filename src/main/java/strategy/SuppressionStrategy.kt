package strategy

import platform.PlatformSupport
import java.io.Serializable

/** Source of int values; [DEFAULT] is the shared platform instance. */
abstract class SuppressionStrategy {
    companion object {
        val ZERO: Fixed = Fixed(0)
        /**
         * Resolved once, when the companion object is initialised.
         */
        val DEFAULT: SuppressionStrategy = PlatformSupport.instance.defaultStrategy()
    }

    /** Serializable instance that delegates to [DEFAULT] */
    class Fixed(value: Int): SuppressionStrategy(), Serializable {
        /**
         * The constructor value is not stored; every call returns DEFAULT.suppression().
         */
        override fun suppression(): Int = DEFAULT.suppression()
    }

    /** Returns an int value */
    abstract fun suppression(): Int
}
