/*
 * Holds one notification's text, trigger time and optional redirect URL, plus a random id set at
 * construction.
 */
package notification

import java.util.Random

class NotificationData(var title: String, var body: String, var time: Long, var redirectUrl: String?) {
    var notificationId: Int = 0

    init {
        notificationId = Random().nextInt()
    }
}
