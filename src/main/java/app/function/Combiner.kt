/*
 * Declares a function that combines two inputs into one result.
 */
package app.function

interface Combiner<in P1, in P2, out R> {
    fun combine(p1: P1, p2: P2): R
}
