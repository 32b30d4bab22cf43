package util

import org.json.JSONObject

/**
 * Escapes the string for use inside a double-quoted JS string literal (backslashes, quotes,
 * control characters and "</").
 */
fun String.escapeJs(): String {
    val quoted = JSONObject.quote(this)
    return quoted.substring(1, quoted.length - 1)
}
