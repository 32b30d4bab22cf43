package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default SharedPreferences file ("<package>_preferences"), the one
 * PreferenceManager.getDefaultSharedPreferences would open.
 */
object Preferences {
    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
