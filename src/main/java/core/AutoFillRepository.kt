package core

import android.content.Context
import app.api.ClientOptions
import app.api.ErrorReporter
import app.prefs.Preferences
import androidx.security.crypto.MasterKey
import com.elrilio.android.MainActivity
import io.sentry.Sentry

/**
 * The app's ClientOptions. The two debug switches are booleans in the default preferences
 * ("debugSettingsEnabled": the PIN screen's settings button; "debugOverlayEnabled": the debug
 * overlay), off unless set.
 */
class AutoFillRepository(context: Context) : ClientOptions {

    private val context: Context = context.applicationContext

    private val reporter = object : ErrorReporter {
        override fun captureException(exception: Exception) {
            Sentry.captureException(exception)
        }

        override fun captureMessage(message: String) {
            Sentry.captureMessage(message)
        }
    }

    override fun isDebugSettingsEnabled(): Boolean =
        Preferences.get(context).getBoolean("debugSettingsEnabled", false)

    override fun isDebugOverlayEnabled(): Boolean =
        Preferences.get(context).getBoolean("debugOverlayEnabled", false)

    override fun getClientClass(): Class<*> = MainActivity::class.java

    override fun getDatabaseName(): String = "accounts.db"

    /** Called on every page finish; nothing to do. */
    override fun onResume() {
    }

    /** The app's version name, answered to the page's Android.getAppVersion(). */
    override fun getAppVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    override fun getCallback(): ErrorReporter = reporter

    /**
     * Runs before the encrypted preferences are opened: makes sure their master key exists in the
     * keystore. A failure is reported; opening the preferences then fails on its own.
     */
    override fun flush() {
        try {
            MasterKey.Builder(context, MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        } catch (e: Exception) {
            reporter.captureException(e)
        }
    }

    companion object {
        /** The master key named by app.crypto.EncryptedPrefsFactory. */
        const val MASTER_KEY_ALIAS = "EncryptedSecureStorageMasterKey"
    }
}
