/*
 * Routes a command string to the matching StorageAdapter operation and turns any exception into a
 * rejection whose message starts with the command name. storageInit builds a new StorageHelper for
 * the given database name, and storageClose closes the current one. An unknown command returns
 * without resolving or rejecting.
 */
package app.crypto.adapter

import app.storage.StorageHelper
import org.json.JSONObject

suspend fun StorageAdapter.handleStorageCommands(
    command: String,
    promiseId: String,
    argsJson: String,
) {
    try {
        when (command) {
            "storageInit" -> {
                val dbName =
                    JSONObject(argsJson)
                        .getString("dbName")
                storageDriver =
                    StorageHelper(
                        context,
                        dbName,
                    )

                resolvePromise(promiseId, "")
            }
            "storageGet" -> {
                getValue(promiseId, argsJson)
            }
            "storageSet" -> {
                setValue(promiseId, argsJson)
            }
            "storageClear" -> {
                clearCollection(promiseId, argsJson)
            }
            "storageClose" -> {
                storageDriver.close()
                resolvePromise(promiseId, "")
            }
            "storageDelete" -> {
                deleteKey(promiseId, argsJson)
            }
            "storageGetAll" -> {
                getAll(promiseId, argsJson)
            }
            else -> return
        }
    } catch (e: Exception) {
        // For example, storageGet failing with message "x" rejects with "storageGet
        // CryptoModuleError: x".
        rejectPromise(promiseId, "$command CryptoModuleError: ${e.message}")
    }
}
