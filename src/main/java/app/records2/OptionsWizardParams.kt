/*
 * Parameters keyed by conidex; the short constructor leaves legSecType and symbol null.
 */
package app.records2

data class OptionsWizardParams(
        val conidex: String,
        val legSecType: String?,
        val symbol: String?
) {
    constructor(conidex: String) : this(conidex, null, null)
}
