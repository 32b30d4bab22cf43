package app.security

import android.content.Context
import app.prefs.Preferences

/**
 * The debug override of the root check, "DEBUG_isDeviceRooted" in the default preferences.
 * PasswordManagerComponentWithPin.isRooted answers with it while it is set.
 */
object RootStatePreferences {
    /** Stores the override; null removes it, so the real checks answer again. */
    @JvmStatic
    fun setRootedOverride(context: Context, rooted: Boolean?) {
        val editor = Preferences.get(context).edit()
        if (rooted == null) {
            editor.remove("DEBUG_isDeviceRooted")
        } else {
            editor.putBoolean("DEBUG_isDeviceRooted", rooted)
        }
        editor.commit()
    }
}
