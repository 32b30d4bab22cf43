/*
 * Exercises the bridge between MainActivity's hosted web app and native code: WebView start-up
 * wiring, intent routing, native commands, promise commands and the router that awaits promises in
 * the page. Before each activity starts, Sentry is set up with a beforeSend hook. The hook records
 * each event's message in reported and drops the event, so tests can read what the app reports and
 * nothing is sent. stop() closes Sentry after every test. The helpers run commands through the
 * bridge and idle the looper. resolved and idOf rebuild or pick apart the resolve scripts the
 * bridge evaluates.
 */
package bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import app.crypto.EncryptedPrefsFactory
import app.prefs.Preferences
import com.elrilio.android.MainActivity
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.lastJs
import testutil.AppDriver.promise
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web
import org.json.JSONObject
import java.util.UUID

/** Start-up wiring, intents, native and promise commands, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    /**
     * The page loaded at start-up; appassets.androidplatform.net is the default domain of AndroidX
     * WebViewAssetLoader.
     */
    private val indexUrl = "https://appassets.androidplatform.net/assets/webapp/index.html"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Filled by the beforeSend hook, possibly from a Sentry worker thread, which is why checks on
     * it poll.
     */
    private val reported = mutableListOf<String>()

    @Before
    fun start() {
        // Sentry pointed at this machine, so what the app reports can be read back.
        Sentry.init { o ->
            o.dsn = "http://key@127.0.0.1:9/1"
            // Keeps the formatted message, or else the throwable's text. Returning null drops the
            // event instead of sending it.
            o.setBeforeSend { event, _ -> reported += (event.message?.formatted ?: event.throwable.toString()); null }
        }
        controller = AppDriver.start()
        activity = controller.get()
        idle()
    }

    @After
    fun stop() = Sentry.close()

    private val pin get() = activity.viewBinding.pinComponent
    private fun native(command: String?, data: String?) {
        web(activity).executeNativeCommandByNameWithArguments(command, data)
        idle()
    }
    /**
     * Builds the exact script the bridge evaluates to resolve a promise. JSONObject.quote makes
     * the value a JS string literal, so an empty value gives "".
     */
    private fun resolved(id: String, value: String) = "window.SPBridge.resolvePromiseById(\"$id\", ${JSONObject.quote(value)})"
    /**
     * Pulls the id out of the first resolvePromiseById(" ... " in the script. The !! fails the
     * test when there is none.
     */
    private fun idOf(js: String) = Regex("resolvePromiseById\\(\"([^\"]+)\"").find(js)!!.groupValues[1]
    private fun clipboard() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun startUpHostsTheWebAppThroughTheAssetLoader() {
        val bridge = web(activity)
        val webView = shadowOf(bridge.webView)
        assertEquals(indexUrl, webView.lastLoadedUrl)
        // The bridge is registered as the "Android" interface and as the WebViewClient, and its
        // promise resolver as "NativePromiseResolver".
        assertSame(bridge, webView.getJavascriptInterface("Android"))
        assertSame(bridge.promiseResolver, webView.getJavascriptInterface("NativePromiseResolver"))
        assertSame(bridge, webView.webViewClient)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, bridge.webView.settings.mixedContentMode)
        // A dialog is already showing while the page starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A bare main-frame GET for the index URL, enough for shouldInterceptRequest to serve the
        // asset; the served page must mention SPBridge.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(indexUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val page = bridge.shouldInterceptRequest(bridge.webView, request)!!.data.reader().readText()
        assertTrue(page.contains("SPBridge"))

        // Page loaded: the telemetry of the page becomes Sentry tags, each under its own name.
        bridge.onPageFinished(bridge.webView, indexUrl)
        // Finishing the page makes the bridge ask the page for its telemetry; the page's reply is
        // fed in below.
        waitUntil("telemetry request") { lastJs(activity) == "window.getTelemetryData()" }
        assertTrue(bridge.pageLoaded)
        // Answers the telemetry evaluation the way the WebView would, with the page's JSON.
        shadowOf(bridge.webView).lastEvaluatedJavascriptCallback
            .onReceiveValue("""{"environment":"prod","branch":"main","version":"1.2"}""")
        // Copies the scope's tags out of the callback and polls until the tags have been applied.
        waitUntil("tags") { var t: Map<String, String> = emptyMap(); Sentry.configureScope { t = it.tags }; t.size >= 4 }
        Sentry.configureScope {
            assertEquals("main", it.tags["webViewBranch"])
            assertEquals("prod", it.tags["webViewEnvironment"])
            assertEquals("1.2", it.tags["webViewVersion"])
        }
    }

    @Test
    fun intentsRouteDeepLinksAndTheCapturedAccount() {
        // The host of a register deep link becomes urlFromIntent; the settings link below leaves
        // it null.
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("examplepwm://register")))
        assertEquals("register", pin.urlFromIntent)
        pin.urlFromIntent = null
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("examplepwm://settings")))
        assertEquals(null, pin.urlFromIntent)

        // Extras with no action carry a captured account: the app routes the page to
        // /account-details and holds the account for the page.
        activity.handleIntent(Intent().putExtra("username", "ann").putExtra("password", "pw").putExtra("accountUrl", "a.example"))
        assertEquals("/account-details", pin.urlFromIntent)
        val captured = promise(activity, "getCapturedAccount")
        // The account is JSON inside a JS string literal, hence the escaped quotes.
        assertTrue(captured, captured.contains("\\\"username\\\":\\\"ann\\\"") && captured.contains("a.example"))
        val again = promise(activity, "getCapturedAccount")
        // The account is handed over once; asking again resolves with an empty string.
        assertEquals(resolved(idOf(again), ""), again)

        activity.handleIntent(Intent().putExtra("HANDLE_LOGOUT", true))
        // A logout extra redirects the page by setting its hash to the mobile redirect route.
        assertEquals("window.location.hash = '/redirect-mobile?redirectTo=' + " + JSONObject.quote("/logout"), lastJs(activity))
    }

    @Test
    fun ssoRedirectResolvesAndACancelOnResumeRejects() {
        // The returned link must start with redirectUrlPrefix, after the app's own scheme, to
        // count as the answer.
        val data = """{"url":"https://sso.example?redirect_url=https://portal.example","redirectUrlPrefix":"https://portal.example/personal"}"""
        val id = UUID.randomUUID().toString()
        web(activity).executePromiseCommand("handleSSOWindow", id, data)
        // ssoContinuation is set once the custom tab has been launched with ACTION_VIEW.
        waitUntil("custom tab") { pin.ssoContinuation != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("examplepwm://portal.example/personal?code=7")))
        waitUntil("answer") { lastJs(activity)!!.contains(id) }
        assertEquals(resolved(id, "examplepwm://portal.example/personal?code=7"), lastJs(activity))

        val second = UUID.randomUUID().toString()
        web(activity).executePromiseCommand("handleSSOWindow", second, data)
        waitUntil("custom tab") { pin.ssoContinuation != null }
        // Returning to the app without a redirect link rejects the pending promise with
        // "canceled".
        controller.pause().resume()
        waitUntil("rejection") { lastJs(activity)!!.contains(second) }
        assertEquals("window.SPBridge.rejectPromiseById(\"$second\", \"canceled\")", lastJs(activity))
    }

    @Test
    fun nativeCommandsReachTheirImplementations() {
        native("nope", "{}")
        // An unknown name makes the bridge throw a TypeError in the page; a null name is reported
        // to Sentry instead.
        assertEquals("throw new TypeError('[nope] native command does not exist');", lastJs(activity))
        native(null, null)
        waitUntil("report") { reported.contains("Android Bridge: No command was defined.") }

        native("shareLoginCredentials", """{"username":"ann@example.com","password":"pw","salt":"s1"}""")
        assertEquals("ann@example.com", pin.viewBinding.passwordManagerComponent.cachedUser)
        native("storeCryptoKeys", """{"salt":"s2"}""")
        // The salt is stored in the encrypted prefs under a fixed key.
        assertEquals("s2", EncryptedPrefsFactory.readEncryptedString(activity, "6840d904-8f10-11ec-b109-00155d7fefa2", "cryptor_prefs"))
        native("updateAccounts", """{"accounts":[{"url":"a.example","label":"A","username":"ann"}]}""")
        assertEquals("ann", pin.viewBinding.passwordManagerComponent.cachedAccounts.single().username)

        // The copy is flagged as sensitive, and the clear value has the clipboard emptied later,
        // which waitUntil polls for.
        native("clipboardCopy", """{"text":"secret","clear":50}""")
        val clip = clipboard().primaryClip!!
        assertEquals("secret", clip.getItemAt(0).text)
        assertTrue(clip.description.extras!!.getBoolean("android.content.extra.IS_SENSITIVE"))
        waitUntil("clipboard cleared") { clipboard().primaryClip?.getItemAt(0)?.text.isNullOrEmpty() }

        // The first call leaves the app open; only a second call finishes it.
        native("tryToCloseApp", null)
        assertFalse(activity.isFinishing)
        native("tryToCloseApp", null)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun promiseCommandsAnswerThePage() {
        val uuid = promise(activity, "getInstallUUID")
        // Both calls resolve with the same install UUID once the differing promise ids are cut
        // off.
        assertEquals(uuid.substringAfter(", "), promise(activity, "getInstallUUID").substringAfter(", "))
        assertTrue(promise(activity, "getMobileSettings").contains("biometryStatus"))
        assertTrue(promise(activity, "getLocale").endsWith(", \"de-DE\")"))

        clipboard().setPrimaryClip(ClipData.newPlainText("sms", "123456"))
        assertTrue(promise(activity, "getTfaCodeFromClipboard").endsWith(", \"123456\")"))

        // This debug preference makes isRooted answer true.
        Preferences.get(activity).edit().putBoolean("DEBUG_isDeviceRooted", true).commit()
        assertTrue(promise(activity, "isRooted").endsWith(", \"true\")"))

        // The page's two-argument form, for commands that take no data, is answered too.
        assertTrue(promise(activity, "getLocale", null).endsWith(", \"de-DE\")"))
        // An unknown promise command is rejected with "Not found" rather than resolved.
        assertTrue(promise(activity, "noSuchCommand").endsWith(", \"Not found\")"))
        assertTrue(promise(activity, "noSuchCommand").startsWith("window.SPBridge.rejectPromiseById"))
    }

    @Test
    fun screenshotChoiceSetsFlagSecureAndIsKept() {
        // FLAG_SECURE is set at start-up. setScreenshotEnabled clears or restores it and saves the
        // choice under screenshotEnabled.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
        promise(activity, "setScreenshotEnabled", "true")
        assertEquals(0, flags())
        assertTrue(Preferences.get(activity).getBoolean("screenshotEnabled", false))
        promise(activity, "setScreenshotEnabled", "false")
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
    }

    @Test
    fun commandRouterTellsSuccessFromError() {
        val router = web(activity).promiseResolver
        val results = mutableListOf<Pair<Boolean, String>>()
        // callJsPromise evaluates a script that ends in resolveNativePromise with a generated id.
        // The test then answers as the page would, and each callback receives an error flag and
        // the value.
        router.callJsPromise("window.isLoginTokenAvailable()") { isError, r -> results += isError to r }
        val id = Regex("resolveNativePromise\\('([^']+)'").find(lastJs(activity)!!)!!.groupValues[1]
        router.resolveNativePromise(id, "true")
        router.callJsPromise("window.unlockVault(\"1\")") { isError, r -> results += isError to r }
        val id2 = Regex("resolveNativePromise\\('([^']+)'").find(lastJs(activity)!!)!!.groupValues[1]
        router.rejectNativePromise(id2, "E1")
        // Idles so the callbacks posted for both answers have run before the list is checked.
        idle()
        assertEquals(listOf(false to "true", true to "E1"), results)
    }

    @Test
    fun backButtonGoesToTheWebAppAndLocaleChangeRecreates() {
        activity.onBackPressed()
        // Back presses are handed to the web app rather than closing the activity.
        assertEquals("window.callWhenNativeBackButton()", lastJs(activity))

        native("changeLocale", """{"locale":"fr"}""")
        assertTrue(promise(activity, "getLocale").endsWith(", \"fr\")"))
        // Resource-style "es-rMX" is reported back as the tag "es-MX".
        native("changeLocale", """{"locale":"es-rMX"}""")
        assertTrue(promise(activity, "getLocale").endsWith(", \"es-MX\")"))
        native("changeLocale", """{"locale":"de"}""")
        // The last chosen locale survives recreation, and the new activity gets a bridge of its
        // own.
        controller.recreate()
        val recreated = controller.get()
        assertEquals("de", recreated.resources.configuration.locales[0].language)
        assertNotNull(web(recreated))
    }
}
