/*
 * Holds one fetched impact list: its descriptive text, image URL and the instruments it lists.
 */
package impact.list

data class ImpactListDataModel(
    val id: String,
    val name: String,
    val description: String,
    val source: String,
    val image: String,
    val instruments: List<Instrument>
) {
    class Instrument(val conid: Int, val companyName: String, val symbol: String)
}
