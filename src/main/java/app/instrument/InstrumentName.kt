package app.instrument

import app.ids.StringIds
import app.resources.AndroidResources

/**
 * Provides the localized instrument label.
 */
object InstrumentName {
    /**
     * Each call reads the resource anew, so the label follows the current locale rather than a
     * value cached at first use.
     */
    fun getInstrument(): String = AndroidResources.getString(StringIds.INSTRUMENT)
}
