/*
 * Declares a single flush operation, which ClientOptions also inherits.
 */
package app.api

interface Flushable {
    fun flush()
}
