package app.text.tags

class DescriptionTagWriter(tagDescription: FixTag.FixTagDescription, text: String?) : StringTag(tagDescription, text) {
    override fun appendString(buffer: StringBuffer, s: String?) {
        // Writes s under this tag's own number, using the inherited appendTag.
        appendTag(buffer, tagNumber, s)
    }
}
