package shared

import com.scottyab.rootbeer.util.QLog

/**
 * What MainActivity's root checks need from RootBeer that the library keeps package-private in its
 * Const class: the potentially dangerous apps, the paths that must not be mounted read-write, and
 * the directories searched for the su binary. They are read from the library itself. Logging goes
 * through RootBeer's QLog.
 */
object AppModule {
    private val constants = Class.forName("com.scottyab.rootbeer.Const")

    @Suppress("UNCHECKED_CAST")
    private fun constant(name: String): Array<String> =
        constants.getDeclaredField(name).apply { isAccessible = true }.get(null) as Array<String>

    @JvmField
    val SU_PATHS = constant("knownDangerousAppsPackages")

    @JvmField
    val MOUNT_NAMES = constant("pathsThatShouldNotBeWritable")

    /** The su directories, then those of PATH not already listed. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun binaryPaths(): Array<String> =
        constants.getDeclaredMethod("getPaths").apply { isAccessible = true }.invoke(null) as Array<String>

    @JvmStatic
    fun logInfo(message: String) = QLog.v(message)

    @JvmStatic
    fun logError(message: String) = QLog.e(message)
}
