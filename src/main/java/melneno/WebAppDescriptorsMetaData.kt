package melneno

import app.navigation.AppPlatformHolder
import atws.shared.app.BaseClient
import atws.shared.persistent.CdSection
import column.WebAppColumnsDescriptorWrapper
import utils.CommonUtils2
import java.io.File
import java.security.MessageDigest

/**
 * The web app descriptor files that the server sends after login, kept per user in the app's files
 * directory with the version they came with.
 */
enum class WebAppDescriptorsMetaData(val fileName: String) {
    WEBAPPS("webapps"),
    QD_SECTIONS("qd_sections");

    /**
     * The stored file name: a hash of the user and the file name, so users of one device keep
     * their own copies and no user name shows in the files directory.
     */
    fun encryptUserFileName(): String {
        val user = BaseClient.getInstance()?.username ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest("$user/$fileName".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun file(): File = File(AppPlatformHolder.getApplicationHolder().application.filesDir, encryptUserFileName())

    private fun versionFile(): File = File(file().path + ".version")

    /** The stored contents; "" when nothing is stored. */
    fun readFile(): String {
        val file = file()
        return if (file.exists()) file.readText() else ""
    }

    fun saveFile(version: String?, body: String) {
        file().writeText(body)
        if (version != null) {
            versionFile().writeText(version)
        } else {
            versionFile().delete()
        }
    }

    /** The version of the stored file; null when nothing is stored. */
    fun storedVersion(): String? {
        val file = versionFile()
        return if (file.exists() && file().exists()) file.readText() else null
    }

    companion object {
        @Volatile
        private var whiteLabelInitialized = false

        fun getFiles(): List<DownloadFileInfo> = values().map { DownloadFileInfo(it.fileName, it.storedVersion()) }

        fun byFileName(fileName: String?): WebAppDescriptorsMetaData? = values().firstOrNull { it.fileName == fileName }

        /**
         * New descriptors rebuild the table columns' descriptor, the web apps' descriptors (the same
         * file's "webapps") and the contract details sections from them.
         */
        fun onDownloadComplete() {
            WebAppColumnsDescriptorWrapper.initialize(WEBAPPS.readFile())
            RestWebAppDescriptor.loadDescriptors(WEBAPPS.readFile())
            try {
                CdSection.initAllSections()
            } catch (e: Exception) {
                CommonUtils2.logErrorMessage("WebAppDescriptorsMetaData.onDownloadComplete: sections not rebuilt: " + e.message)
            }
        }

        /**
         * True once per session while every descriptor is stored already, so the app can start
         * from the stored ones without waiting for the download.
         */
        fun needWhiteLabeledInitialization(): Boolean = !whiteLabelInitialized && values().all { it.readFile().isNotEmpty() }

        fun whiteLabelInitializationComplete() {
            whiteLabelInitialized = true
        }
    }
}
