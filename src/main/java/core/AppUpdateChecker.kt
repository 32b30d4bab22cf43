package core

import android.app.Activity
import app.camera.ForwardingCallback
import app.prefs.Preferences
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * The Play in-app review, asked for on resume. ForwardingCallback counts each completed review
 * flow in "review_count"; the prompt is asked for only while that count is 0 (the debug overlay
 * resets it).
 */
object AppUpdateChecker {

    @JvmStatic
    @JvmOverloads
    fun check(activity: Activity, manager: ReviewManager = ReviewManagerFactory.create(activity)) {
        if (Preferences.get(activity.applicationContext).getInt("review_count", 0) > 0) {
            return
        }
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                manager.launchReviewFlow(activity, request.result)
                    .addOnCompleteListener(ForwardingCallback(0, activity))
            }
        }
    }
}
