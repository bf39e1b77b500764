/*
 * Downloads a cost report PDF through an SSO-authenticated request and writes it to outputFile.
 * createRequest gives the base class a CostReportPdfCallback. Its readStream turns the raw
 * response bytes into a Base64 string so they can travel as the String response data.
 * applySsoParameters then decodes that string back to bytes and writes them to the file.
 */
package atws.shared.web

import android.util.Base64
import app.ssorequest.HttpRequestExecutorProvider
import app.remote.ResponseData
import app.remote.ResponseListener
import app.sso.DelegatingCallback
import app.sso.SsoAuthCallback
import app.sso.SsoRequest
import utils.Callback
import utils.CommonUtils2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * url is required despite its nullable type: url!! throws NullPointerException before the base
 * constructor runs when it is null.
 */
class CostReportPdfRequest(val url: String?, val outputFile: File, val requestBody: String, headers: Map<String, String>, val callBack: Callback<File>) : SsoRequest<File>("AcmeCostReportPDFRequest", url!!, headers, requestBody, DelegatingCallback<File>(callBack), HttpRequestExecutorProvider.RequestType.IBKR_COST_REPORT_PDF) {

    private class CostReportPdfCallback(callBack: Callback<File>, private val request: CostReportPdfRequest) : SsoAuthCallback<File>("AcmeCostReportPDFSsoCallback", callBack, request) {
        override fun readStream(inputStream: InputStream): String {
            val baos = ByteArrayOutputStream()
            inputStream.use { input ->
                baos.use { output ->
                    input.copyTo(output)
                }
            }
            // Base64 keeps arbitrary PDF bytes intact inside a String; for example, 3 bytes become
            // 4 characters, and DEFAULT also inserts line breaks.
            return String(Base64.encode(baos.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
        }

        override fun applySsoParameters(result: ResponseData) {
            super.applySsoParameters(result)
            val fileContent: String = result.getResponseData()
            try {
                val decodedBytes = Base64.decode(fileContent, Base64.DEFAULT)
                // Overwrites outputFile; the stream is closed even if write or flush throws.
                val fos = FileOutputStream(request.outputFile)
                fos.use {
                    fos.write(decodedBytes)
                    fos.flush()
                }
                CommonUtils2.logMessage("AcmeCostReportPDFSsoCallback: file written: ${request.outputFile}")
            } catch (e: Exception) {
                // Decode and write failures are only logged here and are not rethrown.
                CommonUtils2.logErrorMessage("AcmeCostReportPDFSsoCallback: Service response error, could not write to file. Error: ${e.message}")
            }
        }

        override fun isBinaryResponse() = true
    }

    override fun createRequest(callbackOfTheWholeRequest: Callback<File>): ResponseListener = CostReportPdfCallback(callbackOfTheWholeRequest, this)

}
