package ranges

/**
 * A range of values of type `Int`.
 */
internal class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    /**
     * Checks whether the range is empty.
     *
     * The range is empty if its end value is less than start value.
     */
    override fun isEmpty(): Boolean = first > last

    /**
     * All empty ranges are equal; for example, 1..0 equals 5..3.
     */
    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty()
                || first == other.first && last == other.last)

    /**
     * Empty ranges share -1 to stay consistent with equals; for example, 2..5 hashes to 31*2+5 =
     * 67.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
