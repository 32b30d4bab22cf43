package app.api

interface DatabaseInfo {

    /**
     * The name of the app's account cache database.
     */
    fun getDatabaseName(): String

}
