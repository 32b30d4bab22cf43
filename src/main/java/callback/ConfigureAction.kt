package callback

import app.camera.ActionCallback
import com.elrilio.android.App
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions

/**
 * App's Sentry set-up (kind 7, target the App).
 *
 * The DSN is the manifest meta-data "io.sentry.dsn", which SentryAndroid reads before this runs.
 * Without it the DSN is "", and Sentry stays off. Before an event is sent, ActionCallback drops
 * it unless diagnostics are on, and attaches the stored user.
 */
class ConfigureAction(private val kind: Int, private val target: Any) :
    Sentry.OptionsConfiguration<SentryAndroidOptions> {

    override fun configure(options: SentryAndroidOptions) {
        val app = target as App
        if (options.dsn == null) {
            options.dsn = ""
        }
        options.beforeSend = ActionCallback(kind, app)
    }
}
