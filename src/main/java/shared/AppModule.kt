package shared

import com.scottyab.rootbeer.util.QLog

/**
 * What MainActivity's root checks need from RootBeer that the library keeps package-private
 * (its Const lists): the potentially dangerous apps, the paths that must not be mounted read-write,
 * and the directories searched for the su binary. Logging goes through RootBeer's QLog.
 */
object AppModule {
    /** RootBeer's Const.knownDangerousAppsPackages (public, but in a package-private class). */
    @JvmField
    val SU_PATHS = arrayOf(
        "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch", "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro",
        "com.android.vending.billing.InAppBillingService.COIN", "com.android.vending.billing.InAppBillingService.LUCK",
        "com.chelpus.luckypatcher", "com.blackmartalpha", "org.blackmart.market", "com.allinone.free",
        "com.repodroid.app", "org.creeplays.hack", "com.baseappfull.fwd", "com.zmapp", "com.dv.marketmod.installer",
        "org.mobilism.android", "com.android.wp.net.log", "com.android.camera.update", "cc.madkite.freedom",
        "com.solohsu.android.edxp.manager", "org.meowcat.edxposed.manager", "com.xmodgame", "com.cih.game_cih",
        "com.charles.lpoqasert", "catch_.me_.if_.you_.can_"
    )

    /** RootBeer's Const.pathsThatShouldNotBeWritable. */
    @JvmField
    val MOUNT_NAMES = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    private val SU_DIRECTORIES = arrayOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
        "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
        "/system/xbin/", "/system_ext/bin/", "/cache/", "/data/", "/dev/"
    )

    /** RootBeer's Const.getPaths(): the su directories, then those of PATH not already listed. */
    @JvmStatic
    fun binaryPaths(): Array<String> {
        val paths = ArrayList(SU_DIRECTORIES.asList())
        val sysPaths = System.getenv("PATH")
        if (sysPaths == null || sysPaths == "") {
            return paths.toTypedArray()
        }
        for (path in sysPaths.split(":")) {
            val directory = if (path.endsWith("/")) path else "$path/"
            if (!paths.contains(directory)) {
                paths.add(directory)
            }
        }
        return paths.toTypedArray()
    }

    @JvmStatic
    fun logInfo(message: String) = QLog.v(message)

    @JvmStatic
    fun logError(message: String) = QLog.e(message)
}
