package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The web app's storage: the SQLite database named by storageInit, one table per collection with
 * a unique key column and a value column.
 */
class StorageHelper(context: Context, dbName: String) : SQLiteOpenHelper(context, dbName, null, 1) {
    val db: SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        // Tables are created per collection, on first write or read.
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists.
    }

    fun createTable(collectionName: String) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName(collectionName)} (key TEXT NOT NULL UNIQUE, value TEXT)")
    }

    companion object {
        /** The quoted table name of a collection; any name is kept apart from SQLite's own tables. */
        fun tableName(collectionName: String): String =
            "\"collection_" + collectionName.replace("\"", "\"\"") + "\""
    }
}
