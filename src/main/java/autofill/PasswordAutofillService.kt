/*
 * Android autofill service that forwards every fill and save request to an AutoFillDelegate built
 * in onCreate. onCreate reads the auto-capturing preference and prepares the icon and title for
 * inline suggestions. It then constructs the delegate with both activity classes and this service.
 * The lateinit delegate must exist before requests arrive, which the service lifecycle ensures by
 * calling onCreate first.
 */
package autofill

import android.content.Context
import android.graphics.drawable.Icon
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import com.elrilio.android.R
import com.elrilio.android.AutoFillActivityApp
import com.elrilio.android.MainActivity
import service.AutoFillDelegate

open class PasswordAutofillService : AutofillService() {

    lateinit var spAutoFillService: AutoFillDelegate
    val autoFillActivityClass: Class<*> = AutoFillActivityApp::class.java
    val mainActivityClass: Class<*> = MainActivity::class.java

    final override fun onCreate() {
        super.onCreate()
        val sharedPreferences = applicationContext.getSharedPreferences(
            "passwordManagerAutoCapturing",
            Context.MODE_MULTI_PROCESS,
        )
        // Auto-capturing is on when the preference was never written.
        val autoCapturing = sharedPreferences.getBoolean("PREFERENCES_AUTO_CAPTURING", true)

        val icon = Icon.createWithResource(applicationContext, R.drawable.icon_greyscale)
        val title =
            applicationContext.getString(
                R.string.INLINE_AUTOFILL_TITLE,
                applicationContext.getString(R.string.app_name)
            )
        spAutoFillService = AutoFillDelegate(
            autoCapturing,
            icon,
            title,
            autoFillActivityClass,
            mainActivityClass,
            this
        )
    }

    /**
     * The cancellation signal and callback pass through unchanged, so the delegate alone decides
     * when and how to answer.
     */
    final override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        spAutoFillService.handleFillRequest(request, cancellationSignal, callback)
    }

    final override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        spAutoFillService.handleSaveRequest(request, callback)
    }
}
