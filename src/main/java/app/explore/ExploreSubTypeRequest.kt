/*
 * Builds a text payload coded by the given explore dialect, adding an industry field only when the
 * industry is non-empty.
 */
package app.explore

import utils.CommonUtils2
import app.text.tags.FixTags
import atws.impact.explore.ExploreTopDialects
import melneno.TextPayload

class ExploreSubTypeRequest(industry : String?, exploreTopDialect : ExploreTopDialects) : TextPayload(exploreTopDialect.codeName()) {

    init {
        if (CommonUtils2.isNotEmpty(industry)) {
            addField(FixTags.INDUSTRY.create(industry))
        }
    }
}
