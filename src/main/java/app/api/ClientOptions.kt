/*
 * Combines database, lifecycle and flush contracts with debug flags and a client class.
 */
package app.api

interface ClientOptions: DatabaseInfo, Lifecycle, Flushable {
    fun isDebugSettingsEnabled(): Boolean
    fun getClientClass(): Class<*>
    fun isDebugOverlayEnabled(): Boolean
}
