/*
 * String tag that writes its value through appendField under its own tag number.
 */
package app.text.tags

class DescriptionTagWriter(tagDescription: FixTags.FixTagDescription, text: String?) : StringTag(tagDescription, text) {
    override fun appendString(buffer: StringBuffer, s: String?) {
        appendField(buffer, tagNumber, s)
    }
}
