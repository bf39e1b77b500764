/*
 * Chooses the app's theme style and the overlay styles layered on top of it, using feature flags
 * and persisted settings. resolveThemeResId picks a candidate list by feature flags and lets
 * ThemeSpec.resolve choose among them. getOverlays builds the ordered overlay list, applyOverlays
 * applies it to a theme, and getOverlayCode joins the overlays' one-character codes. The dark-mode
 * helpers all derive from getNightModeSetting, which maps the stored "follow system" value to the
 * current configuration.
 */
package atws.shared.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import atws.shared.persistent.TwsPersistentSettings
import control.AllowedFeatures
import control.Control
import app.ids.StyleRes

object ThemeUtils {
    @JvmStatic
    fun applyOverlays(theme: Resources.Theme) {
        for (key in getOverlays()) {
            // Force is true, so each overlay overrides attributes already in the theme, and a
            // later overlay wins over an earlier one on shared attributes.
            theme.applyStyle(key.styleId, true)
        }
    }

    @JvmStatic
    fun getNightModeSetting(context: Context): Int {
        // Stored values other than 2 are returned unchanged.
        return when (val theme = TwsPersistentSettings.instance.getTheme().toInt()) {
            // 2 - follow the system night mode
            2 -> {
                // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES gives 1, and "not
                // night" or "undefined" give 0.
                val isDarkMode =
                    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                if (isDarkMode) 1 else 0
            }
            else -> theme
        }
    }

    @JvmStatic
    fun resolveThemeResId(context: Context): Int {
        return if (AllowedFeatures.isImpact) {
            if (AllowedFeatures.isGlobalTrader) {
                // Both candidates are light, so only the increased-contrast setting decides: when
                // it is on, the contrast theme outscores the plain one by one point; when it is
                // off, the plain theme wins.
                if (AllowedFeatures.isHsbcGlobalTraderOnly) {
                    ThemeSpec.ThemeResolver.resolve(
                        context,
                        ThemeSpec(StyleRes.theme_hsbc_contrast, 0, false, true),
                        ThemeSpec(StyleRes.theme_hsbc, 0, false)
                    )
                } else {
                    ThemeSpec.ThemeResolver.resolve(
                        context,
                        ThemeSpec(StyleRes.theme_global_trader_light_contrast, 0, false, true),
                        ThemeSpec(StyleRes.theme_global_trader_dark_contrast, 1, false, true),
                        ThemeSpec(StyleRes.theme_global_trader_light, 0, false),
                        ThemeSpec(StyleRes.theme_global_trader_dark, 1, false)
                    )
                }
            } else {
                ThemeSpec.ThemeResolver.resolve(
                    context,
                    ThemeSpec(
                        StyleRes.theme_impact_light_contrast,
                        0,
                        false,
                        true
                    ),
                    ThemeSpec(
                        StyleRes.theme_impact_dark_contrast,
                        1,
                        false,
                        true
                    ),
                    ThemeSpec(StyleRes.theme_impact_light, 0, false),
                    ThemeSpec(StyleRes.theme_impact_dark, 1, false)
                )
            }
        } else {
            // None of these candidates sets the secondary flag, so increased contrast never
            // changes the choice here; night mode and the paired flag decide.
            ThemeSpec.ThemeResolver.resolve(
                context,
                ThemeSpec(StyleRes.theme_light, 0, false),
                ThemeSpec(StyleRes.theme_dark, 1, false),
                ThemeSpec(StyleRes.theme_light_inverse, 0, true),
                ThemeSpec(StyleRes.theme_dark_inverse, 1, true)
            )
        }

    }

    @JvmStatic
    fun getOverlays(): List<ThemeOverlayKey> {
        val styles = mutableListOf<ThemeOverlayKey>()

        // Outside this flag the list stays empty, and the font overlay is also skipped when system
        // fonts are chosen.
        if (AllowedFeatures.isImpact) {
            if (!TwsPersistentSettings.instance.isSystemFonts) {
                styles.add(ThemeOverlayKey('P', when {
                    AllowedFeatures.isGlobalTrader -> when {
                        AllowedFeatures.isHsbcGlobalTraderOnly -> StyleRes.font_overlay_hsbc
                        else -> StyleRes.font_overlay_global_trader
                    }
                    else -> StyleRes.font_overlay_impact
                }))
            }
            // Uses the same condition ThemeSpec.resolve uses for its paired flag.
            if (Control.getInstance().getAllowedFeatures().isThemeInversion && TwsPersistentSettings.instance.hasInverseTicksColors()) {
                styles.add(ThemeOverlayKey('I', StyleRes.inverse_ticks_overlay))
            }
        }
        return styles
    }

    @JvmStatic
    fun getOverlayCode() = getOverlays().fold("") { acc, overlay -> acc + overlay.code }

    @JvmStatic
    fun isDarkMode(context: Context): Boolean = getNightModeSetting(context) == 1

    /**
     * Reports the night-mode setting, not the theme actually resolved, so a flag-forced light
     * theme can still be named "dark".
     */
    @JvmStatic
    fun getThemeName(context: Context): String = if (isDarkMode(context)) "dark" else "light"

    @JvmStatic
    fun isDarkTheme(context: Context): Boolean = isDarkMode(context)
}
