/*
 * Passes a request's outcome to a ResultListener. A non-null message is parsed into a
 * StructuredPropertyResponse and delivered through onResult, while transport errors and parse
 * failures both go to onError.
 */
package app.compliance

import app.message.MessageProxy
import request.RequestCallback

class ComplianceAnnotationListener(private val m_processor: ResultListener) : RequestCallback() {
    override fun onError(s: String) {
        m_processor.onError(s)
    }

    override fun onResponse(message: MessageProxy?) {
        // A null message is ignored, and neither callback fires.
        message?.let {
            try {
                val response = StructuredPropertyResponse.parse(it)
                m_processor.onResult(response)
            } catch (e: Exception) {
                onError("Could not parse compliance annotation JSON data")
            }
        }

    }
}
