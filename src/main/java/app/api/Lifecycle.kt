/*
 * Adds a resume hook plus accessors for the app version string and an ErrorReporter.
 */
package app.api

interface Lifecycle {

    fun onResume()

    fun getAppVersion(): String
    fun getCallback(): ErrorReporter

}
