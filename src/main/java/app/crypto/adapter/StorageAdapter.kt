/*
 * Serves key/value storage requests where each collection lives in a SQLite table named by
 * StorageHelper.tableName. Each operation parses its JSON arguments, works on storageDriver.db and
 * reports through resolvePromise, which hands the promise id and a string result to
 * resolveCallback on the main dispatcher. The storageInit command must assign storageDriver before
 * any other operation runs. A collection whose table does not exist yet reads as empty, and getAll
 * and setValue create that table.
 */
package app.crypto.adapter

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import app.storage.StorageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Storage adapter backed by SQLite, one table per collection.
 */
class StorageAdapter(
    val context: Context,
) {
    /**
     * Assigned by the storageInit command; reading it earlier throws, and handleStorageCommands
     * turns that into a rejection.
     */
    lateinit var storageDriver: StorageHelper
    /**
     * Receives the promise id and the result string; while it is null, results are dropped.
     */
    var resolveCallback: ((String, String) -> Unit)? = null
    /**
     * Invoked by rejectPromise with the promise id and an error message.
     */
    var rejectCallback: ((String, String) -> Unit)? = null
    /**
     * Names of the seven commands that handleStorageCommands dispatches.
     */
    val supportedCommands: ArrayList<String> =
        arrayListOf(
            "storageInit",
            "storageGet",
            "storageSet",
            "storageDelete",
            "storageClear",
            "storageGetAll",
            "storageClose",
        )

    /**
     * A missing table or bad arguments throw out of this method, so the caller rejects the
     * promise; on success it resolves with an empty string.
     */
    suspend fun clearCollection(
        promiseId: String,
        argsJson: String,
    ) {
        val collectionName = JSONObject(argsJson).getString("collectionName")
        val driver = storageDriver
        driver.db.delete(StorageHelper.tableName(collectionName), null, null)
        resolvePromise(promiseId, "")
    }

    suspend fun deleteKey(
        promiseId: String,
        argsJson: String,
    ) {
        val args = JSONObject(argsJson)
        val collectionName = args.getString("collectionName")
        val key = args.getString("key")
        val driver = storageDriver
        // Any failure here is only printed, and the promise is still resolved with an empty
        // string.
        try {
            driver.db.delete(StorageHelper.tableName(collectionName), "key=?", arrayOf(key))
        } catch (e: Exception) {
            println(e.message)
        }
        resolvePromise(promiseId, "")
    }

    suspend fun getValue(
        promiseId: String,
        argsJson: String,
    ) {
        val args = JSONObject(argsJson)
        val collectionName = args.getString("collectionName")
        val key = args.getString("key")
        val driver = storageDriver
        var value: String? = null
        try {
            // Reads every row of the table and matches the key in Kotlin instead of passing a
            // selection clause to the query.
            val cursor: Cursor =
                driver.db.query(
                    StorageHelper.tableName(collectionName),
                    arrayOf("value", "key"),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                )
            var found: String? = null
            // Closing the cursor on a match ends the scan.
            while (!cursor.isClosed && cursor.moveToNext()) {
                if (key == cursor.getString(cursor.getColumnIndexOrThrow("key"))) {
                    found = cursor.getString(cursor.getColumnIndexOrThrow("value"))
                    cursor.close()
                }
            }
            cursor.close()
            value = found
        } catch (e: SQLiteException) {
            // An exception without a message, or any SQLite error other than a missing table, is
            // rethrown to the caller.
            val message = e.message ?: throw e
            // A collection that was never written has no table yet.
            if (!message.startsWith("no such table")) {
                throw e
            }
        }
        // A missing key and a missing table both resolve with an empty string, so neither can be
        // told apart from a stored empty value.
        if (value != null) {
            resolvePromise(promiseId, value)
        } else {
            resolvePromise(promiseId, "")
        }
    }

    suspend fun getAll(
        promiseId: String,
        argsJson: String,
    ) {
        val collectionName = JSONObject(argsJson).getString("collectionName")
        val driver = storageDriver
        // Only the value column is collected, and the query gives no orderBy, so SQLite decides
        // the row order; rows holding "a" and "b" resolve as ["a","b"].
        val outputs: ArrayList<String> =
            try {
                val cursor: Cursor =
                    driver.db.query(
                        StorageHelper.tableName(collectionName),
                        arrayOf("value", "key"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                    )
                val list = ArrayList<String>()
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndexOrThrow("value")))
                }
                cursor.close()
                list
            } catch (e: SQLiteException) {
                val message = e.message ?: throw e
                if (!message.startsWith("no such table")) {
                    throw e
                }
                // Creates the missing table so that later calls find it, then resolves with "[]".
                driver.createTable(collectionName)
                ArrayList()
            }
        val outputJson = JSONArray(outputs)
        resolvePromise(promiseId, outputJson.toString())
    }

    suspend fun resolvePromise(
        promiseId: String,
        result: String,
    ) {
        // Callbacks always run on the main dispatcher, whatever thread the caller runs on.
        withContext(Dispatchers.Main) {
            resolveCallback?.invoke(promiseId, result)
        }
    }

    suspend fun setValue(
        promiseId: String,
        argsJson: String,
    ) {
        val args = JSONObject(argsJson)
        val collectionName = args.getString("collectionName")
        val key = args.getString("key")
        val value = args.getString("value")
        val driver = storageDriver
        val values = ContentValues()
        values.put("key", key)
        values.put("value", value)
        try {
            // replaceOrThrow raises on failure, so the missing-table case can be caught below.
            driver.db.replaceOrThrow(StorageHelper.tableName(collectionName), null, values)
        } catch (e: SQLiteException) {
            val message = e.message ?: throw e
            if (!message.startsWith("no such table")) {
                throw e
            }
            // Create the missing collection table and retry.
            driver.createTable(collectionName)
            // The retry uses replace, which reports failure through its return value and does not
            // throw.
            driver.db.replace(StorageHelper.tableName(collectionName), null, values)
        }
        resolvePromise(promiseId, "")
    }
}
