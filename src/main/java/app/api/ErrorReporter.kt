/*
 * Accepts exceptions and plain text messages for reporting.
 */
package app.api

interface ErrorReporter {
    fun captureException(exception: Exception)
    fun captureMessage(message: String)
}
