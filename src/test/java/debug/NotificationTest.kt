package debug

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import app.core.AppModule
import com.elrilio.android.MainActivity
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

/** Job 13: local notifications scheduled, cancelled and tapped through the web bridge. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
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

    private fun schedule(title: String, url: String) = native(
        "scheduleNotification",
        """{"title":"$title","content":"body","at":${System.currentTimeMillis() + 60000},"userInfo":{"redirectUrl":"$url"}}"""
    )

    private fun storedIds(): List<Int> =
        AppModule.parseIds(activity.getSharedPreferences("notification.list", 0).getString("notification.list", "")!!)

    @Test
    fun firedNotificationIsPostedAndItsTapOpensTheRedirectOnceLoggedIn() {
        schedule("Reminder", "/settings")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(1, storedIds().size)

        alarms.fireAlarm(alarm)
        idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reminder", posted.extras.getString(Notification.EXTRA_TITLE))

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val web = web(activity)
        web.onPageFinished(web.webView, "https://appassets.androidplatform.net/assets/webapp/index.html")
        idle()
        // The tap reaches the running activity as a new intent, then it resumes.
        controller.pause().newIntent(tap).resume()
        waitUntil("the logged-in question") { lastJs(activity) == "window.isLoggedIn(false)" }
        shadowOf(web.webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        waitUntil("the redirect") { lastJs(activity)?.contains("redirectTo=' + " + JSONObject.quote("/settings")) == true }
    }

    @Test
    fun removeOneThenAllCancelsTheAlarmsAndUpdatesTheList() {
        schedule("First", "/accounts")
        schedule("Second", "/settings")
        val (first, second) = storedIds()
        assertEquals(2, alarms.scheduledAlarms.size)

        native("removeNotification", """{"id":$first}""")
        assertEquals(listOf(second), storedIds())
        assertEquals(1, alarms.scheduledAlarms.size)

        native("removeAllNotifications", null)
        assertTrue(storedIds().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
