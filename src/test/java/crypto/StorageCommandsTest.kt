/*
 * Checks the key-value storage commands of the promise bridge. storageInit opens a named database;
 * set, get, getAll, delete and clear then act on named collections, and storageClose ends access.
 * call() unwraps the settling script the same way the crypto tests do, but folds a rejection into
 * a string starting with "rejected: ", so every assertion compares plain text. Successful writes
 * settle with an empty string, and a missing key also reads as empty.
 */
package crypto

import com.elrilio.android.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppDriver
import testutil.AppDriver.promise

/** The storage promise commands on MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class StorageCommandsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppDriver.start().get()
        AppDriver.idle()
    }

    private fun call(command: String, data: String): String {
        val js = promise(activity, command, data)
        // Wrapping the argument in brackets lets JSONArray unescape it as a one-element array.
        val text = JSONArray("[" + js.substringAfter("\", ").removeSuffix(")") + "]").getString(0)
        return if (js.startsWith("window.SPBridge.resolvePromiseById")) text else "rejected: $text"
    }

    /**
     * Key and value are spliced into the JSON without escaping, so callers pass only text without
     * quotes or backslashes.
     */
    private fun set(key: String, value: String) =
        assertEquals("", call("storageSet", """{"collectionName":"accounts","key":"$key","value":"$value"}"""))

    private fun get(collection: String, key: String) =
        call("storageGet", """{"collectionName":"$collection","key":"$key"}""")

    private fun all(collection: String) = call("storageGetAll", """{"collectionName":"$collection"}""")

    @Test
    fun valuesAreKeptDeletedAndCleared() {
        assertEquals("", call("storageInit", """{"dbName":"vault"}"""))
        set("a", "1")
        set("b", "2")
        set("a", "1b")
        // Setting "a" a second time replaced its value, so only the newer value remains.
        assertEquals("1b", get("accounts", "a"))
        // The order of getAll is not assumed; the values are compared as a set.
        assertEquals(setOf("1b", "2"), JSONArray(all("accounts")).let { a -> (0 until a.length()).map(a::getString).toSet() })

        // another storageInit of the same database still holds them
        assertEquals("", call("storageInit", """{"dbName":"vault"}"""))
        assertEquals("2", get("accounts", "b"))

        assertEquals("", call("storageDelete", """{"collectionName":"accounts","key":"b"}"""))
        assertEquals("", get("accounts", "b"))
        // Only one value is left, so the array's text can be compared exactly.
        assertEquals("""["1b"]""", all("accounts"))
        assertEquals("", call("storageClear", """{"collectionName":"accounts"}"""))
        assertEquals("[]", all("accounts"))
    }

    @Test
    fun unknownCollectionReadsEmpty() {
        call("storageInit", """{"dbName":"fresh"}""")
        assertEquals("", get("never written", "a"))
        // The Kotlin escapes leave never\" written in the JSON text, which decodes to a collection
        // name that contains a quote. The next line names the same collection.
        assertEquals("[]", all("never\\\" written"))
        assertEquals("", call("storageClear", """{"collectionName":"never\" written"}"""))
    }

    @Test
    fun commandsBeforeInitOrAfterCloseAreRejected() {
        // Before any storageInit nothing is open, so a read rejects with the error prefix.
        assertTrue(get("accounts", "a").startsWith("rejected: storageGet CryptoModuleError: "))
        call("storageInit", """{"dbName":"closing"}""")
        assertEquals("", call("storageClose", "{}"))
        // After storageClose, reads reject just as they do before init.
        assertTrue(get("accounts", "a").startsWith("rejected: storageGet CryptoModuleError: "))
    }
}
