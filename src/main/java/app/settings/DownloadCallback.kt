package app.settings

import androidx.annotation.StringRes

/**
 * The entry that points to the notes of earlier releases.
 */
data class DownloadCallback(@StringRes val descriptionResId: Int) : CellBase()
