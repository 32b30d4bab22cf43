package app.api

/**
 * Only the version code may be null; the other values are never null.
 */
interface AppInfo {
    fun getVersionCode(): Int?
    fun getVersionName(): String
    fun getPackageName(): String
    fun getEnvironment(): String
}

/** The telemetry names of the values window.getTelemetryData gives (see EnvironmentCallback). */
val AppInfo.branch: String get() = getPackageName()
val AppInfo.environment: String get() = getEnvironment()
val AppInfo.version: String get() = getVersionName()
val AppInfo.apiVersion: Int? get() = getVersionCode()
