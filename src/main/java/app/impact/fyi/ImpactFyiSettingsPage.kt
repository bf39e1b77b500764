/*
 * Supplies the shared notification settings logic with an impact push settings factory created
 * from the given callback provider.
 */
package app.impact.fyi

import android.os.Bundle
import atws.shared.fyi.BaseFyiSettingsLogic
import atws.shared.fyi.BaseSettingsFactory
import atws.shared.fyi.FyiSettingsCallback

class ImpactFyiSettingsPage(provider: FyiSettingsCallback, bundle: Bundle?) : BaseFyiSettingsLogic(provider, bundle) {

    override fun createSettings(provider: FyiSettingsCallback): BaseSettingsFactory {
        return ImpactPushSettingsFactory(provider)
    }
}
