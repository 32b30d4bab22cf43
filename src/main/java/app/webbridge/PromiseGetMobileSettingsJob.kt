package app.webbridge

import org.json.JSONObject

class PromiseGetMobileSettingsJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the mobile settings as a JSON object; an exception rejects with its message.
     */
    suspend fun run() {
        try {
            val settings = webViewInterface.listener.getMobileSettings()
            val json = JSONObject()
                .put("biometryStatus", settings.biometryStatus)
                .put("isBiometryEnabled", settings.isAvailable)
                .put("isAutofillEnabled", settings.isEnrolled)
                .put("isAutofillSupported", settings.isHardwareDetected)
                .put("isAutoCapturing", settings.isSecure)
                .put("isDeviceSecure", settings.isEnabled)
                .put("isScreenshotEnabled", settings.isLocked)
                .put("isDiagnosticsEnabled", settings.isSupported)
            webViewInterface.resolvePromise(promiseId, json.toString())
        } catch (e: Exception) {
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
