package debug

import app.crypto.EncryptedPrefsFactory
import app.prefs.Preferences
import callback.ConfigureAction
import com.elrilio.android.App
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.testing.FakeReviewManager
import core.AppUpdateChecker
import core.AutoFillRepository
import core.InAppUpdate
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.promise
import testutil.AppDriver.waitUntil
import java.security.Security

/** Jobs 1 and 15: App start-up with Sentry, root detection, in-app update and review. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun appRegistersTheProviderAndSentryStaysOffWithoutDsn() {
        assertNotNull(Security.getProvider("BC"))
        assertFalse(Sentry.isEnabled())
    }

    @Test
    fun sentrySendsOnlyWhileDiagnosticsAreOnWithTheStoredUser() {
        keystore.AndroidKeyStoreProvider.install()
        val sent = mutableListOf<SentryEvent>()
        SentryAndroid.init(app) { options ->
            options.dsn = "http://key@127.0.0.1:9/1"
            ConfigureAction(7, app).configure(options)
            val beforeSend = options.beforeSend!!
            options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
                beforeSend.execute(event, hint)?.also { sent += it }
            }
        }
        try {
            Sentry.captureMessage("diagnostics off")
            assertTrue(sent.isEmpty())

            Preferences.get(app).edit().putBoolean("isDiagnosticsEnabled", true).commit()
            AutoFillRepository(app).flush()
            EncryptedPrefsFactory.openEncryptedPrefs(app, "cryptor_prefs").edit()
                .putString("fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2", "user@mail.example").commit()
            Sentry.captureMessage("debug level", SentryLevel.DEBUG)
            assertTrue(sent.isEmpty())
            Sentry.captureMessage("diagnostics on")
            assertEquals("user@mail.example", sent.single().user!!.email)
        } finally {
            Sentry.close()
        }
    }

    @Test
    fun isRootedAnswersFromTheOverrideWhenSetAndFromTheChecksOtherwise() {
        val activity = AppDriver.start().get()
        val prefs = Preferences.get(activity)
        // A build signed with test keys is one of the checks that find root, on any host.
        ShadowBuild.setTags("test-keys")
        assertTrue(activity.isDeviceRooted())

        prefs.edit().putBoolean("DEBUG_isDeviceRooted", false).commit()
        assertTrue(promise(activity, "isRooted").endsWith("\"false\")"))
        prefs.edit().putBoolean("DEBUG_isDeviceRooted", true).commit()
        assertTrue(promise(activity, "isRooted").endsWith("\"true\")"))
        prefs.edit().remove("DEBUG_isDeviceRooted").commit()
        assertTrue(promise(activity, "isRooted").endsWith("\"true\")"))
    }

    @Test
    fun resumeStartsAnAvailableUpdateAndInstallsItOnceDownloaded() {
        val controller = AppDriver.start()
        val activity = controller.get()
        val manager = FakeAppUpdateManager(activity)
        manager.setUpdateAvailable(2)
        activity.inAppUpdate = InAppUpdate(activity, AutoFillRepository(activity), manager)

        controller.pause().resume()
        waitUntil("the update flow") { manager.isConfirmationDialogVisible }
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        manager.downloadCompletes()
        waitUntil("the install") { manager.isInstallSplashScreenVisible }
    }

    @Test
    fun reviewIsAskedForUntilOneFlowCompleted() {
        val activity = AppDriver.start().get()
        val prefs = Preferences.get(activity)
        AppUpdateChecker.check(activity, FakeReviewManager(activity))
        waitUntil("the review count") { prefs.getInt("review_count", 0) == 1 }
        AppUpdateChecker.check(activity, FakeReviewManager(activity))
        idle()
        assertEquals(1, prefs.getInt("review_count", 0))
    }
}
