package app.helpers

import android.content.Context
import android.content.res.Configuration
import app.prefs.Preferences
import java.util.Locale

/**
 * The language the web app chose (changeLocale) is kept in the default preferences; activities
 * wrap their base context with it in attachBaseContext.
 */
object LanguageHelper {
    private const val LANGUAGE_KEY = "language"

    /** The saved language code, or "" when none was chosen. */
    @JvmStatic
    fun getLanguage(context: Context): String =
        Preferences.get(context).getString(LANGUAGE_KEY, null) ?: ""

    @JvmStatic
    fun setLocale(context: Context, language: String) {
        Preferences.get(context).edit().putString(LANGUAGE_KEY, language).commit()
    }

    /**
     * The saved language as it was given; otherwise the locale the context's resources use, as a
     * language tag ("de-DE").
     */
    @JvmStatic
    fun getLocale(context: Context): String {
        val language = getLanguage(context)
        if (language.isNotEmpty()) return language
        return context.resources.configuration.locales[0].toLanguageTag()
    }

    /** A context whose configuration uses the given language ("es", "es-MX", "es_MX" or "es-rMX"). */
    @JvmStatic
    fun wrap(context: Context, language: String): Context {
        val locale = Locale.forLanguageTag(language.replace("-r", "-").replace('_', '-'))
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
