package app.core

import org.json.JSONArray

/**
 * The ids of the scheduled notifications are kept as a JSON array of numbers in the
 * "notification.list" preferences.
 */
object AppModule {
    /** The ids in a stored list; "" (nothing stored yet) gives an empty list. */
    @JvmStatic
    fun parseIds(json: String): MutableList<Int> {
        val ids = ArrayList<Int>()
        if (json.isEmpty()) return ids
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            ids.add(array.getInt(i))
        }
        return ids
    }

    @JvmStatic
    fun serializeIds(ids: List<Int>): String = JSONArray(ids).toString()
}
