/*
 * Parses a JSON object result into a VersionedEnvelope of version, environment and branch, then
 * resumes the coroutine waiting for AppInfo with it.
 */
package app.webbridge

import android.webkit.ValueCallback
import app.api.AppInfo
import app.model.VersionedEnvelope
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

class EnvironmentCallback(private val continuation: Continuation<AppInfo>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        try {
            val json = JSONObject(value)

            // optString returns "" for a missing key, so absent fields still build an envelope.
            val environment = json.optString("environment")
            val branch = json.optString("branch")
            val version = json.optString("version")

            return continuation.resume(VersionedEnvelope(version, environment, branch))
        } catch (e: Exception) {
            // Input that is not a JSON object resumes with an all-empty envelope, so the caller
            // does not stay suspended.
            continuation.resume(VersionedEnvelope("", "", ""))
        }
    }
}
