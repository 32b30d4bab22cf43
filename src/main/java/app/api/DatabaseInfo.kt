package app.api

interface DatabaseInfo {

    /**
     * Declares no return type, so callers receive Unit from this call.
     */
    fun getDatabaseName()

}
