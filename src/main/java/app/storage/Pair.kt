/*
 * Immutable, serializable holder of two values that prints as (first, second).
 */
package app.storage

import java.io.Serializable

public data class Pair<out A, out B>(
    public val first: A,
    public val second: B
) : Serializable {

    public override fun toString(): String = "($first, $second)"
}
