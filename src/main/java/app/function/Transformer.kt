/*
 * Declares a one-argument function that maps a P1 to an R.
 */
package app.function

interface Transformer<P1, R> {
    fun apply(p1: P1): R
}
