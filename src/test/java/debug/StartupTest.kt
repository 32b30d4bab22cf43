/*
 * Robolectric tests of what App and MainActivity do at start-up: the BC security provider, Sentry
 * reporting, the rooted-device answer, the in-app update and the review request. Each test starts
 * MainActivity through AppDriver and acts as the page on the bridge, through commands and promise
 * calls. It then runs the main looper until the effect shows. Play Core's fake update and review
 * managers take Google Play's place, and a local HTTP server receives Sentry's events.
 */
package debug

import app.prefs.Preferences
import com.elrilio.android.App
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.testing.FakeReviewManager
import core.AppUpdateChecker
import core.AutoFillRepository
import core.InAppUpdate
import io.sentry.Sentry
import io.sentry.SentryLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.lastJs
import testutil.AppDriver.promise
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/** App start-up with Sentry, root detection, in-app update and review. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun appRegistersTheProviderAndSentryStaysOffWithoutDsn() {
        // Robolectric has already run App.onCreate here; "BC" is BouncyCastle's provider name, and
        // with no DSN set Sentry must stay disabled.
        assertNotNull(Security.getProvider("BC"))
        assertFalse(Sentry.isEnabled())
    }

    @Test
    fun sentrySendsOnlyWhileDiagnosticsAreOnWithTheStoredUser() {
        // A collector on this machine, named by the manifest's io.sentry.dsn as App reads it.
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the OS pick a free port; each request body is gunzipped and queued, and the
        // empty 200 reply (-1 means no body) closes the exchange.
        val collector = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received += String(GZIPInputStream(exchange.requestBody).readBytes())
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        // The DSN goes into the manifest metadata, and onCreate runs again so that App starts
        // Sentry against the collector.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("io.sentry.dsn", "http://key@127.0.0.1:${collector.address.port}/1")
        app.onCreate()
        try {
            val activity = AppDriver.start().get()
            val web = web(activity)
            // A command with no name, sent before diagnostics are on; the final assertNull shows
            // that neither its error nor the DEBUG message below is sent.
            web.executeNativeCommandByNameWithArguments(null, null)
            promise(activity, "setDiagnostics", "true")
            web.executeNativeCommandByNameWithArguments(
                "shareLoginCredentials", """{"username":"user@mail.example","password":"pw","salt":"s"}"""
            )
            Sentry.captureMessage("debug level", SentryLevel.DEBUG)
            web.onPageFinished(web.webView, "https://appassets.androidplatform.net/assets/webapp/index.html")
            waitUntil("telemetry request") { lastJs(activity) == "window.getTelemetryData()" }
            // Answers the page's telemetry call; the returned branch must become the webViewBranch
            // tag before the second failing command.
            shadowOf(web.webView).lastEvaluatedJavascriptCallback.onReceiveValue("""{"branch":"main"}""")
            waitUntil("tags") { var t: Map<String, String> = emptyMap(); Sentry.configureScope { t = it.tags }; "webViewBranch" in t }
            // The same nameless command, now with diagnostics on and the user set, gives the one
            // event expected.
            web.executeNativeCommandByNameWithArguments(null, null)
            idle()
            Sentry.flush(5000)

            // The event carries the bridge error, the shared username as the email, and the branch
            // tag.
            val event = received.poll(10, TimeUnit.SECONDS)!!
            assertTrue(event, event.contains("Android Bridge: No command was defined."))
            assertTrue(event, event.contains("\"email\":\"user@mail.example\"") && event.contains("\"webViewBranch\":\"main\""))
            assertNull(received.poll(1, TimeUnit.SECONDS))
        } finally {
            // Sentry is global to the process, so it is closed even when an assertion fails, and
            // cannot go on reporting in later tests.
            Sentry.close()
            collector.stop(0)
        }
    }

    @Test
    fun isRootedAnswersFromTheOverrideWhenSetAndFromTheChecksOtherwise() {
        val activity = AppDriver.start().get()
        val prefs = Preferences.get(activity)
        // A build signed with test keys is one of the checks that find root, on any host.
        ShadowBuild.setTags("test-keys")
        assertTrue(activity.isDeviceRooted())

        // The DEBUG_isDeviceRooted preference overrides the checks both ways, and the settling
        // script ends with the answer as a quoted string. Once the preference is removed, the
        // answer comes from the checks again, which still see test-keys.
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
        // The InAppUpdate built on the fake, offering version code 2, replaces the activity's own,
        // so the check on resume goes through it.
        activity.inAppUpdate = InAppUpdate(activity, AutoFillRepository(activity), manager)

        controller.pause().resume()
        waitUntil("the update flow") { manager.isConfirmationDialogVisible }
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        // After the fake plays acceptance and a finished download, the app must ask for the
        // install, which shows the fake's install splash.
        manager.downloadCompletes()
        waitUntil("the install") { manager.isInstallSplashScreenVisible }
    }

    @Test
    fun reviewIsAskedForUntilOneFlowCompleted() {
        val activity = AppDriver.start().get()
        val prefs = Preferences.get(activity)
        // Each FakeReviewManager completes its flow, so after the first check the count is 1 and a
        // second check adds nothing.
        AppUpdateChecker.check(activity, FakeReviewManager(activity))
        waitUntil("the review count") { prefs.getInt("review_count", 0) == 1 }
        AppUpdateChecker.check(activity, FakeReviewManager(activity))
        idle()
        assertEquals(1, prefs.getInt("review_count", 0))
    }
}
