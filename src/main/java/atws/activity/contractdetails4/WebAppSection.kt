/*
 * Holds a web app section's name and tag.
 */
package atws.activity.contractdetails4

data class WebAppSection(val name: String, val tag: String)
