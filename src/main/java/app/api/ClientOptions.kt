package app.api

/**
 * Implementers must supply every DatabaseInfo, Lifecycle and Flushable member as well.
 */
interface ClientOptions: DatabaseInfo, Lifecycle, Flushable {
    fun isDebug(): Boolean
    fun getClientClass(): Class<*>
    fun isEnabled(): Boolean
}
