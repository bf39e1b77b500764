/*
 * Gathers several separate signals that the device may be rooted and stores them as a flag plus
 * joined strings. detect builds a fresh result: it records Google services availability, consults
 * Crashlytics only when those services are available, then checks build tags, fixed su paths, the
 * which command and installed packages. A simulation setting can force a rooted outcome. isRooted
 * treats the Crashlytics flag or any non-empty string as positive, and getDetectedCategories and
 * toString report which signals fired. Most setters return the same instance so calls can be
 * chained.
 */
package utils

import android.os.Build
import atws.shared.persistent.TwsPersistentSettings
import com.google.firebase.crashlytics.internal.common.CommonUtils
import gcm.GcmRegistrationService
import app.navigation.AppPlatformHolder
import utils.CommonUtils2
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.stream.Collectors

/**
 * Each string field holds what its check matched and stays null or empty when nothing matched;
 * isRooted and the report methods rely on that.
 */
class RootDetectionResult(
    // detect if crashlytics report the device as rooted
    private var crashlyticsRooted: Boolean = false,

    // determine if apk uses su package like "com.noshufou.android.su"
    private var rootedPackages: String? = null,

    // check if su binaries exists
    private var suBinaries: String? = null,

    // detect if build properties contain something like test-keys
    private var buildProps: String? = null,

    // Google services are optional, but when absent do not provide same accuracy of a root detection
    private var googleServicesAvailable: Boolean = false,
) {

    companion object {
        /**
         * Probed one by one with File.exists, and the first existing path is the one recorded.
         */
        private val SU_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )

        /**
         * Passed to exec as an argument array, so no shell is involved; which prints a line only
         * when it finds su on its search path.
         */
        private val WHICH_COMMAND = arrayOf("/system/xbin/which", "su")

        private val testKeysTag = "test-keys"

        /**
         * SU_PACKAGES[0] is also what detect records as the su value when root is simulated.
         */
        private val SU_PACKAGES = listOf(
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine",
            "eu.chainfire.supersu"
        )

        /**
         * Scanned together with the other two package lists in collectSuspiciousPackages.
         */
        private val ROOT_MANAGER_APPS = listOf(
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro"
        )

        private val ROOT_MANAGER_APPS_ALT = listOf(
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro"
        )

        /**
         * Returns the matched tag instead of a boolean so the marker shows up in reports; a null
         * Build.TAGS counts as no match.
         */
        private fun findTestKeys(): String? {
            val buildTags = Build.TAGS
            return if (buildTags != null && buildTags.contains(testKeysTag)) testKeysTag else null
        }

        /**
         * Returns only the first existing path, not all of them; null when none exist.
         */
        private fun findSuBinary(): String? {
            for (path in SU_PATHS) {
                if (File(path).exists()) {
                    return path
                }
            }
            return null
        }

        /**
         * Any output line counts as found, and the value recorded is the command joined with
         * semicolons, "/system/xbin/which;su", not the path that which printed. A failure while
         * running it yields null.
         */
        @Throws(IOException::class)
        private fun findSuWithWhich(): String? {
            var exitProcess: Process? = null
            var bufferedReader: BufferedReader? = null
            var rootIndicator: String? = null
            try {
                exitProcess = Runtime.getRuntime().exec(WHICH_COMMAND)
                bufferedReader = BufferedReader(InputStreamReader(exitProcess.inputStream))
                if (bufferedReader.readLine() != null) {
                    rootIndicator = WHICH_COMMAND.joinToString(";")
                }
            } catch (e: Throwable) {
                // failing to run the command counts as no su binary found
            } finally {
                // Runs on success and on failure alike, so the reader is closed and the child
                // process is ended either way.
                bufferedReader?.close()
                exitProcess?.destroy()
            }
            return rootIndicator
        }

        /**
         * The joined result follows list order (su packages, then the alternate manager list, then
         * the other) and is an empty string when none are installed.
         */
        private fun collectSuspiciousPackages(deviceInfo: ContactUsFetcher): String {
            val packagesToCheck = mutableListOf<String>()
            packagesToCheck.addAll(SU_PACKAGES)
            packagesToCheck.addAll(ROOT_MANAGER_APPS_ALT)
            packagesToCheck.addAll(ROOT_MANAGER_APPS)
            return packagesToCheck.stream()
                .filter { deviceInfo.isPackageInstalled(it) }
                .collect(Collectors.joining(";"))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun detect(deviceInfo: ContactUsFetcher): RootDetectionResult {
            val result = RootDetectionResult()
            // Availability is stored first because the Crashlytics step below depends on it.
            result.setGoogleServicesAvailable(GcmRegistrationService.checkAvailability())

            // this is direct testing for simulation
            val isRooted = isRootedDevice(deviceInfo)
            // crashlytics is only consulted when Google services are available
            if (result.isGoogleServicesAvailable) {
                // When services are missing, crashlyticsRooted stays false even under simulation,
                // though simulation still changes suBinaries below.
                result.setCrashlyticsRooted(
                    isRooted ||
                        CommonUtils.isRooted(AppPlatformHolder.getApplicationHolder().getApplication())
                )
            }
            result.setBuildProps(findTestKeys())
            // Each finder adds at most one entry, so both hitting gives, e.g.,
            // "/sbin/su,/system/xbin/which;su"; with neither, the string is empty.
            result.setSuBinaries(listOfNotNull(findSuBinary(), findSuWithWhich()).joinToString(","))
            // for rooted devices it will be super user package name
            if (isRooted) {
                // Under simulation this overwrites the path results with the first su package name
                // and skips the package scan, leaving rootedPackages null.
                result.setSuBinaries(SU_PACKAGES[0])
            } else {
                result.setRootedPackages(collectSuspiciousPackages(deviceInfo))
            }
            return result
        }

        private fun isRootedDevice(deviceInfo: ContactUsFetcher): Boolean {
            // The fetcher must allow simulation and the persisted simulate-vulnerable setting must
            // also be on.
            return deviceInfo.isSimulationAllowed() &&
                TwsPersistentSettings.instance.isSimulateVulnerableDevice()
        }
    }

    /**
     * Returns this so calls chain; setGoogleServicesAvailable is the only setter returning Unit.
     */
    fun setBuildProps(buildProps: String?) = this.also { this.buildProps = buildProps }

    fun setCrashlyticsRooted(crashlyticsRooted: Boolean) =
        this.also { this.crashlyticsRooted = crashlyticsRooted }

    val detectedBuildProps get() = buildProps

    val isCrashlyticsRooted get() = crashlyticsRooted

    val isGoogleServicesAvailable get() = googleServicesAvailable

    val detectedRootedPackages get() = rootedPackages

    val detectedSuBinaries get() = suBinaries

    /**
     * Any single signal is enough to report the device as rooted.
     */
    fun isRooted() =
        crashlyticsRooted || CommonUtils2.isNotEmpty(rootedPackages) || CommonUtils2.isNotEmpty(
            suBinaries
        ) || CommonUtils2.isNotEmpty(buildProps)

    /**
     * Null when nothing fired; otherwise short codes in fixed order, e.g. Crashlytics plus su
     * binaries gives "crsh,su".
     */
    fun getDetectedCategories(): String? {
        if (!isRooted()) {
            return null
        }

        return mutableListOf<String>().apply {
            if (crashlyticsRooted) {
                add("crsh")
            }
            if (CommonUtils2.isNotEmpty(rootedPackages)) {
                add("apk")
            }
            if (CommonUtils2.isNotEmpty(suBinaries)) {
                add("su")
            }
            if (CommonUtils2.isNotEmpty(buildProps)) {
                add("prop")
            }
        }.stream().collect(Collectors.joining(","))
    }

    fun setRootedPackages(rootedPackages: String?) =
        this.also { this.rootedPackages = rootedPackages }

    fun setGoogleServicesAvailable(googleServicesAvailable: Boolean) {
        this.googleServicesAvailable = googleServicesAvailable
    }

    fun setSuBinaries(suBinaries: String?) =
        this.also { this.suBinaries = suBinaries }

    /**
     * Every reported signal ends with a comma, e.g. "detected vulnerability:SU binaries
     * detected(/sbin/su),". Missing services insert "(No Google services available)" before the
     * colon.
     */
    override fun toString(): String {
        val rootedDetected = isRooted()
        val result = StringBuilder(
            if (rootedDetected) {
                "detected vulnerability"
            } else {
                "NO vulnerability detected"
            }
        )
        if (!googleServicesAvailable) {
            result.append("(No Google services available)")
        }
        if (rootedDetected) {
            result.append(":")
            if (crashlyticsRooted) {
                result.append("CrashlyticsRooted").append(",")
            }
            if (CommonUtils2.isNotEmpty(rootedPackages)) {
                result.append("Rooted packages detected($rootedPackages)").append(",")
            }
            if (CommonUtils2.isNotEmpty(suBinaries)) {
                result.append("SU binaries detected($suBinaries)").append(",")
            }
            if (CommonUtils2.isNotEmpty(buildProps)) {
                result.append("Build properties detected ($buildProps)").append(",")
            }
        }
        return result.toString()
    }
}
