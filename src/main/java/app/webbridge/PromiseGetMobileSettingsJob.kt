/*
 * Serves the web app's request for the mobile settings: reads them from the listener, copies eight
 * fields into a JSON object under fixed keys and settles the promise promiseId with it.
 */
package app.webbridge

import org.json.JSONObject

class PromiseGetMobileSettingsJob(
    private val webViewInterface: WebViewInterface, private val promiseId: String
) {

    /**
     * Resolves with the mobile settings as a JSON object; an exception rejects with its message.
     */
    suspend fun run() {
        // An exception from the listener or from JSONObject.put lands in the catch, so the promise
        // is rejected rather than left pending.
        try {
            val settings = webViewInterface.listener.getMobileSettings()
            val json = JSONObject()
                .put("biometryStatus", settings.biometryStatus)
                .put("isBiometryEnabled", settings.isBiometryEnabled)
                .put("isAutofillEnabled", settings.isAutofillEnabled)
                .put("isAutofillSupported", settings.isAutofillSupported)
                .put("isAutoCapturing", settings.isAutoCapturing)
                .put("isDeviceSecure", settings.isDeviceSecure)
                .put("isScreenshotEnabled", settings.isScreenshotEnabled)
                .put("isDiagnosticsEnabled", settings.isDiagnosticsEnabled)
            // The object is sent as its string form.
            webViewInterface.resolvePromise(promiseId, json.toString())
        } catch (e: Exception) {
            // A null exception message gives the text "null".
            webViewInterface.rejectPromise(promiseId, "${e.message}")
        }
    }
}
