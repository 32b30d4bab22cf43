/*
 * Describes the running app: version code, version name, package name and environment.
 */
package app.api

interface AppInfo {
    fun getVersionCode(): Int?
    fun getVersionName(): String
    fun getPackageName(): String
    fun getEnvironment(): String
}
