package app.model

/**
 * The settings the web app reads through getMobileSettings: the same eight slots as
 * BiometryState (biometry status, biometry enabled, autofill enabled, autofill supported,
 * auto-capturing, device secure, screenshots enabled, diagnostics enabled).
 */
typealias MobileSettings = BiometryState
