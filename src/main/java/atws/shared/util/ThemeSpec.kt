/*
 * Describes a candidate theme by its style resource and the night mode, paired and secondary flags
 * it suits, and picks the candidate that best matches the current settings. resolve gives each
 * candidate one point for each setting it matches and keeps the first candidate with the highest
 * score. It stops early at a full score of 3.
 */
package atws.shared.util

import android.content.Context
import atws.shared.persistent.TwsPersistentSettings
import control.AllowedFeatures
import control.Control

class ThemeSpec(
    private val styleRes: Int,
    private val nightMode: Int,            //0 - light, 1 - dark
    private val pairedFlag: Boolean,
    private val secondaryFlag: Boolean = false
) {

    companion object ThemeResolver {
        // Picks the theme matching the most of night mode, inversion and contrast settings
        @JvmStatic
        fun resolve(context: Context, vararg themes: ThemeSpec): Int {
            // Under these two feature flags, night mode is forced to 0 whatever the stored setting
            // says.
            val nightMode = if (AllowedFeatures.isImpact && AllowedFeatures.isHsbcGlobalTraderForImpact)
                0
            else
                ThemeUtils.getNightModeSetting(context)
            // Paired requires both the inversion feature and the stored inverse-ticks setting.
            val pairedTheme = (Control.getInstance().getAllowedFeatures().isThemeInversion
                    && TwsPersistentSettings.instance.hasInverseTicksColors())
            val secondary = TwsPersistentSettings.instance.isIncreasedContrast

            // With no varargs, first() throws; ties keep the earlier candidate, and if nothing
            // matches at all, the first candidate wins with a score of 0.
            var result = themes.first()
            var max = 0

            for (theme in themes) {
                var score = 0
                if (nightMode == theme.nightMode) score++
                if (pairedTheme == theme.pairedFlag) score++
                if (secondary == theme.secondaryFlag) score++

                if (score > max) {
                    result = theme
                    max = score
                    if (max == 3) break // 3 max score
                }
            }

            return result.styleRes
        }
    }
}
