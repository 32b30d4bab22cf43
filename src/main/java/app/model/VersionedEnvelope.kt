/*
 * Supplies app metadata to AppInfo from constructor arguments. Only the version code is fixed, and
 * getVersionCode always returns 2.
 */
package app.model

import app.api.AppInfo

class VersionedEnvelope(
  private val versionName: String,
  private val environment: String,
  private val packageName: String
) : AppInfo {

  override fun getVersionCode(): Int? = 2

  override fun getVersionName(): String = versionName

  override fun getPackageName(): String = packageName

  override fun getEnvironment(): String = environment
}
