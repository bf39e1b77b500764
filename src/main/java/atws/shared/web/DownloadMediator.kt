/*
 * Takes a WebView download request, keeps its URL, user agent, MIME type and content disposition
 * in public fields, and hands it to the system DownloadManager once there is a host activity and
 * the storage permission check lets it through. Control runs onDownloadStart, then startDownload,
 * then enqueueDownload, and restartDownload repeats startDownload with the stored fields. The file
 * name comes from the Content-Disposition header, then from the URL's last path segment, then from
 * a generated name. Open methods let subclasses change the naming and the completion receiver.
 */
package atws.shared.web

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import atws.shared.util.PermissionsManager
import control.Control
import app.text.Logger
import utils.StringUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import app.navigation.AppPlatformHolder
import app.ids.StringIds
import app.resources.AndroidResources
import utils.Callback
import utils.CommonUtils2

open class DownloadMediator(private val helper: DownloadHost, private val logger: Logger, private var receiverCallback: Callback<String>?) : DownloadListener {

    companion object DownloadMediatorCompanion {
        private val BLOB_PREFIXES = arrayOf("blob:")
    }

    /**
     * Set by onDownloadStart and read by startDownload, so a later restartDownload reuses the last
     * request.
     */
    var downloadUrl: String? = null
    var userAgent: String? = null
    var contentDisposition: String? = null
    var mimeType: String? = null

    open fun composeFileName(downloadURL: String, contentDisposition: String?, mimeType: String): String {
        var fileName: String? = null
        if (StringUtils.isNotNull(contentDisposition)) {
            // Takes everything after the last "filename=". A match at index 0 is ignored, and no
            // match gives null. E.g. attachment; filename="Q1%20report.pdf" gives the quoted
            // "Q1%20report.pdf".
            val startPos = contentDisposition!!.lastIndexOf("filename=")
            val serverFileName = if (startPos > 0) contentDisposition.substring(startPos + 9) else null
            if (StringUtils.isNotNull(serverFileName)) {
                // This replace matches the text as a regex, dropping everything up to "UTF-8".
                // Quotes are always removed.
                fileName = serverFileName?.replace(Regex(".+UTF-8"), "")?.replace("\"", "")
                try {
                    // Percent-decoding turns "Q1%20report.pdf" into "Q1 report.pdf" and '+' into a
                    // space. On a malformed escape, the error is logged and the undecoded name is
                    // kept.
                    fileName = URLDecoder.decode(fileName, Charsets.UTF_8.name())
                } catch (e: UnsupportedEncodingException) {
                    logger.err(".composeFileName can't decode file name $fileName", e)
                } catch (e: IllegalArgumentException) {
                    logger.err(".composeFileName can't decode file name $fileName", e)
                }
            } else {
                fileName = serverFileName
            }
            // "../x.pdf" becomes "x.pdf", and a bare "." or ".." becomes null, which sends control
            // to the URL fallback.
            fileName = fileName?.let { baseFileName(it) }
        }
        if (StringUtils.isNull(fileName)) {
            // No file name from the server: take the URL's last path segment if its extension fits the MIME type,
            // otherwise generate one
            val downloadUrlPure = downloadURL.stripBlobPrefix()
            fileName = matchFileNameToMimeType(downloadUrlPure, mimeType)?.let { baseFileName(it) }

            if (StringUtils.isNull(fileName)) {
                fileName = generateFileName(mimeType)
            }
        }
        // Non-null here, because generateFileName always returns a string.
        return fileName!!
    }

    open fun createCompletionReceiver(fileName: String, downloadId: Long): BroadcastReceiver {
        return OpenDownloadedContentBcastReceiver(fileName, downloadId, receiverCallback)
    }

    interface DownloadHost {
        fun closeScreenWhenDownloadStarted(): Boolean
        val activity: Activity?
    }

    fun getFailedMessage(): String {
        return AndroidResources.getString(StringIds.DOWNLOAD_FAILED)
    }

    fun getStartedMessage(): String {
        return AndroidResources.getString(StringIds.DOWNLOAD_STARTED)
    }

    open fun enqueueDownload(activity: Activity, downloadURL: String, mimeType: String, contentDisposition: String?) {
        logger.log(".enqueueDownloadRequest download URL: $downloadURL")
        val uri = Uri.parse(downloadURL)
        val fileName = composeFileName(downloadURL, contentDisposition, mimeType)
        try {
            val request = DownloadManager.Request(uri)
            request.setMimeType(mimeType)
            // Sends the WebView's cookies for this URL with the request, so that the download
            // carries the page's session.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadURL))
            request.allowScanningByMediaScanner()
            getDownloadDescription().let {
                if (StringUtils.isNotNull(it)) {
                    request.setDescription(it)
                }
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(request)
            val receiver = createCompletionReceiver(fileName, downloadId)
            // Registered on the application rather than the activity, so it outlives the finish()
            // below. It is given this request's downloadId and file name.
            AppPlatformHolder.getApplicationHolder().getApplication().registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            getStartedMessage().let {
                if (StringUtils.isNotNull(it)) {
                    Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            getFailedMessage().let {
                if (StringUtils.isNotNull(it)) {
                    Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
                }
            }
            logger.err(".DownloadFileListener.addDownloadRequest failed", e)
        } finally {
            // Runs on success and failure alike, so a host that asks for it loses its screen even
            // when the download could not start.
            if (helper.closeScreenWhenDownloadStarted()) {
                activity.finish()
            }
        }
    }

    open fun matchFileNameToMimeType(url: String?, mimeType: String): String? {
        // Only a last path segment with exactly one dot is accepted: "a.tar.gz" or "readme" gives
        // null.
        val fileNameWithExt = Uri.parse(url).pathSegments.takeIf {
            CommonUtils2.isEmptyCollection(it).not()
        }?.let { it[it.size - 1]!! }?.split(".")?.takeIf { it.size == 2 } ?: return null

        val mimeTypeDataArr = mimeType.split("/")

        // The extension must equal the MIME subtype, ignoring case and surrounding whitespace.
        // "report.PDF" with "application/pdf" gives "report.PDF", but "photo.jpg" with
        // "image/jpeg" gives null.
        return if (mimeTypeDataArr.size == 2) {
            fileNameWithExt[1].lowercase(Locale.getDefault()).trim { it <= ' ' } to mimeTypeDataArr[1].lowercase(Locale.getDefault()).trim { it <= ' ' }
        } else {
            null
        }?.let {
            if (it.first == it.second) fileNameWithExt.joinToString(".") else null
        }
    }

    private fun baseFileName(name: String): String? {
        // Drops folders of both separator styles, so "dir/sub/a.txt" gives "a.txt".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base == "." || base == "..") null else base
    }

    private fun String.stripBlobPrefix(): String {
        BLOB_PREFIXES.forEach {
            if (startsWith(it)) return substring(it.length)
        }
        return this
    }

    fun startDownload() {
        helper.activity?.let { activity ->
            if (PermissionsManager.requestStoragePermissions(activity).not()) {
                if (StringUtils.isNotNull(downloadUrl) && StringUtils.isNotNull(mimeType)) {
                    enqueueDownload(activity, downloadUrl!!, mimeType!!, contentDisposition)
                } else {
                    logger.err("DownloadManagerMediator.onStartDownloadStartInt failed: url=$downloadUrl, mimetype=$mimeType")
                }
            } else {
                logger.err("DownloadManagerMediator.onStartDownloadStartInt: something wrong with permissions")
            }
        } ?: run {
            logger.err("DownloadManagerMediator.onStartDownloadStartInt download failed. Activity is null")
        }
    }

    open fun generateFileName(mimeType: String): String {
        val index = mimeType.lastIndexOf('/')
        // The extension is the text after the last '/', and only when it is non-empty, so "text/"
        // and "pdf" give none.
        val extension = if (StringUtils.isNotNull(mimeType) && index > -1 && index < mimeType.length - 1) {
            mimeType.substring(index + 1)
        } else {
            null
        }

        val baseName = if (Control.isCustomBrand()) {
            Control.getAppName()
        } else {
            "AcmeApp"
        }

        // E.g. "application/pdf" without a custom brand gives "AcmeApp_content_4821937720.pdf".
        // Spaces in a brand name become underscores.
        val generatedFileName = baseName
                .replace(" ", "_")
                .plus("_content_")
                .plus(abs(Random().nextLong()))
                .plus(if (StringUtils.isNotNull(extension)) "." + extension else "")

        return generatedFileName
    }

    fun getDownloadDescription(): String {
        // Uses the same string as the started toast, so the notification description and the toast
        // read alike.
        return AndroidResources.getString(StringIds.DOWNLOAD_STARTED)
    }

    fun restartDownload() {
        startDownload()
    }

    override fun onDownloadStart(downloadUrl: String, userAgent: String?, contentDisposition: String?, mimetype: String, contentLength: Long) {
        // Stored before starting, because startDownload reads these fields rather than parameters.
        // contentLength is not kept.
        this.downloadUrl = downloadUrl
        this.userAgent = userAgent
        this.mimeType = mimetype
        this.contentDisposition = contentDisposition
        startDownload()
    }
}
