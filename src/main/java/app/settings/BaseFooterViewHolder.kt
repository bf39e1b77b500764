/*
 * Base for footer rows that inflates the given layout and builds version text from the persisted
 * app version.
 */
package app.settings

import android.view.ViewGroup
import atws.shared.persistent.PersistentSettings
import atws.shared.util.BaseUIUtil
import utils.inflate2

abstract class BaseFooterViewHolder(parent: ViewGroup, layoutResId: Int): SettingsViewHolder(parent.inflate2(layoutResId)) {

    val versionText: String
        get() = PersistentSettings.instance.getVersion() + BaseUIUtil.getEmptyString()
}
