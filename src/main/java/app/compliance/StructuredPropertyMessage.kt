/*
 * Builds an outgoing message of type "sp" whose body carries a single structured property value
 * under the STRUCTURED_PROPERTY tag.
 */
package app.compliance

import app.message.FixMessage
import app.text.tags.FixTags

class StructuredPropertyMessage(val m_structuredProperty: String) : FixMessage("sp") {

    companion object Factory {
        fun create(structuredProperty: String): FixMessage {
            val message = StructuredPropertyMessage(structuredProperty)
            // create calls addNewId before the message is returned.
            message.addNewId()
            return message
        }
    }

    override fun writeBody2(buffer: StringBuffer) {
        FixTags.STRUCTURED_PROPERTY.write(buffer, m_structuredProperty)
    }
}
