package strategy

import java.util.Random

/** [RandomSource] that keeps one [Random] per thread. */
@PublishedApi
internal class DefaultSuppressionStrategy: RandomSource() {
    /**
     * Each thread gets its own Random, created lazily on its first get.
     */
    val implStorage: ThreadLocal<Random> = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override val random: Random
        get() = implStorage.get()
}
