package strategy

/**
 * A [SuppressionStrategy] drawing its values from a [java.util.Random].
 */
internal abstract class RandomSource : SuppressionStrategy() {
    abstract val random: java.util.Random

    override fun suppression(): Int = random.nextInt()
}
