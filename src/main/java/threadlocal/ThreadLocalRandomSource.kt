/*
 * Supplies a RandomSource whose random is the calling thread's ThreadLocalRandom.
 */
package threadlocal

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

@PublishedApi
internal class ThreadLocalRandomSource: strategy.RandomSource() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}
