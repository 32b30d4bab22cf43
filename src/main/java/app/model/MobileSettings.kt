package app.model

/**
 * The settings getMobileSettings reports to the web app; every field is fixed once constructed.
 */
class MobileSettings(
    val biometryStatus: String,
    val isBiometryEnabled: Boolean,
    val isAutofillEnabled: Boolean,
    val isAutofillSupported: Boolean,
    val isAutoCapturing: Boolean,
    val isDeviceSecure: Boolean,
    val isScreenshotEnabled: Boolean,
    val isDiagnosticsEnabled: Boolean,
)
