/*
 * Tests local notifications that the page requests through the native bridge. scheduleNotification
 * stores an id in the notification.list preference and sets an alarm; firing that alarm posts a
 * notification whose tap intent targets MainActivity. removeNotification and
 * removeAllNotifications cancel the alarms and trim the stored list. The tap test drives the
 * activity controller through pause, newIntent and resume, then answers the native isLoggedIn
 * queries by hand until the page is redirected. It does this once right away and once after a PIN
 * timeout has forced the PIN screen.
 */
package debug

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import app.core.AppModule
import app.model.LoginCredentials
import com.elrilio.android.MainActivity
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testutil.AppDriver
import testutil.AppDriver.idle
import testutil.AppDriver.lastJs
import testutil.AppDriver.waitUntil
import testutil.AppDriver.web

/** Local notifications scheduled, cancelled and tapped through the web bridge. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * A getter, so every read takes the AlarmManager shadow of the current activity.
     */
    private val alarms get() = shadowOf(activity.getSystemService(AlarmManager::class.java))

    @Before
    fun start() {
        controller = AppDriver.start()
        activity = controller.get()
        idle()
    }

    private fun native(command: String, data: String?) {
        web(activity).executeNativeCommandByNameWithArguments(command, data)
        idle()
    }

    /**
     * The time is one minute ahead, so the alarm stays scheduled until the test fires it. Title
     * and url go into the JSON unescaped.
     */
    private fun schedule(title: String, url: String) = native(
        "scheduleNotification",
        """{"title":"$title","content":"body","at":${System.currentTimeMillis() + 60000},"userInfo":{"redirectUrl":"$url"}}"""
    )

    /**
     * A missing list reads as an empty string before parseIds turns the stored text into ids.
     */
    private fun storedIds(): List<Int> =
        AppModule.parseIds(activity.getSharedPreferences("notification.list", 0).getString("notification.list", "")!!)

    @Test
    fun firedNotificationIsPostedAndItsTapOpensTheRedirectOnceLoggedIn() {
        schedule("Reminder", "/settings")
        // single() fails unless exactly one alarm is pending.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(1, storedIds().size)

        alarms.fireAlarm(alarm)
        idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reminder", posted.extras.getString(Notification.EXTRA_TITLE))

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val web = web(activity)
        // Marks the web app page as finished loading before the tap is delivered.
        web.onPageFinished(web.webView, "https://appassets.androidplatform.net/assets/webapp/index.html")
        idle()
        // The tap reaches the running activity as a new intent, then it resumes.
        controller.pause().newIntent(tap).resume()
        redirectedOnceLoggedIn("/settings")

        // Locked after 6 minutes away: the tapped URL opens once the right PIN is typed.
        val pc = activity.viewBinding.pinComponent
        pc.pinModule.keystoreCipher.saveCredentials("4825", LoginCredentials("bob@example.net", "pw"))
        controller.pause()
        // Moving the last press back by the timeout plus one minute makes the last PIN entry look
        // older than PIN_TIMEOUT_MILLIS, so resuming brings up the PIN screen.
        pc.lastPressTime -= PasswordManagerComponentWithPin.PIN_TIMEOUT_MILLIS + 60_000
        // A copy of the tap intent with a different redirectUrl extra; the redirect that follows
        // must use this newer URL.
        controller.newIntent(Intent(tap).putExtra("redirectUrl", "/vault/item/42")).resume()
        waitUntil("the PIN screen") { pc.viewBinding.pinScreen.visibility == View.VISIBLE }
        AppDriver.typePin(pc.viewBinding.pinScreen, "4825")
        redirectedOnceLoggedIn("/vault/item/42")
    }

    /** Answers each isLoggedIn question of the native code with true until the page is sent to [url]. */
    private fun redirectedOnceLoggedIn(url: String) {
        val webView = shadowOf(web(activity).webView)
        var answered: Any? = null
        waitUntil("the redirect to $url") {
            val callback = webView.lastEvaluatedJavascriptCallback
            // Only the isLoggedIn(false) query is answered, and each callback only once. The same
            // callback stays last until another script is evaluated, so the check stops it being
            // answered on every poll.
            if (webView.lastEvaluatedJavascript == "window.isLoggedIn(false)" && callback !== answered) {
                answered = callback
                callback.onReceiveValue("true")
            }
            // Polling ends once a redirect script containing the quoted url has been evaluated.
            lastJs(activity)?.contains("redirectTo=' + " + JSONObject.quote(url)) == true
        }
    }

    @Test
    fun removeOneThenAllCancelsTheAlarmsAndUpdatesTheList() {
        schedule("First", "/accounts")
        schedule("Second", "/settings")
        // Destructuring takes the first two stored ids in their stored order.
        val (first, second) = storedIds()
        assertEquals(2, alarms.scheduledAlarms.size)

        native("removeNotification", """{"id":$first}""")
        // Removing the first id leaves only the second, and only that id's alarm.
        assertEquals(listOf(second), storedIds())
        assertEquals(1, alarms.scheduledAlarms.size)

        native("removeAllNotifications", null)
        // After remove-all, both the stored list and the pending alarms are empty.
        assertTrue(storedIds().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
