package app.settings

import androidx.annotation.StringRes

/**
 * The name of a screen or section in a changelog entry, as a string resource id.
 */
data class TradeCategory(@StringRes val titleResId: Int)
