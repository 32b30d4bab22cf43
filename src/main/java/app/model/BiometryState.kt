package app.model

/**
 * Snapshot of biometric flags; every field is fixed once constructed.
 */
class BiometryState(
    val biometryStatus: String,
    val isAvailable: Boolean,
    val isEnrolled: Boolean,
    val isHardwareDetected: Boolean,
    val isSecure: Boolean,
    val isEnabled: Boolean,
    val isLocked: Boolean,
    val isSupported: Boolean,
)
