/*
 * Looks up drawables and theme colors by string id. Each id maps to a ColorRule that holds a
 * drawable resource and an optional theme color attribute, and the rule resolves and caches both
 * on first use. The map is filled when the object is first used. reload clears and refills it with
 * new rules, which drops every cached drawable and color and reads AllowedFeatures.isImpact again.
 * An id that is null, unknown or mapped to null gives a null drawable and the fixed fallback color
 * -0xff01, and so does any rule without a color attribute.
 */
package atws.shared.columnchooser

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import app.ids.AttrIds
import app.ids.DrawableIds
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures

internal object ColorRuleRegistry {

    /**
     * Holds one drawable resource and an optional color attribute. Both results are cached after
     * the first successful resolve, so later calls ignore the context they are given. A theme
     * change shows only after reload replaces the rule.
     */
    class ColorRule constructor(
        @DrawableRes private val drawableRes: Int,
        @AttrRes private val colorAttr: Int?
    ) {
        /**
         * Every caller of this rule gets the same Drawable instance, so a change one caller makes
         * to it is seen by all.
         */
        private var cachedDrawable: Drawable? = null
        /**
         * Stays null for good when colorAttr is null; otherwise it is set on the first
         * resolveColor call.
         */
        private var cachedColor: Int? = null

        /**
         * Reads the theme color for colorAttr from the given context only on the first call and
         * reuses it after that; returns null for rules without an attribute.
         */
        fun resolveColor(context: Context): Int? {
            if (cachedColor == null && colorAttr != null) {
                cachedColor = BaseUIUtil.getThemeColor(context, colorAttr)
            }
            return cachedColor
        }
        /**
         * Loads the drawable and tints it with this rule's color before caching it. If the
         * resource lookup returns null, nothing is cached and the next call tries again.
         */
        fun resolveDrawable(context: Context): Drawable? {
            if (cachedDrawable == null) {
                cachedDrawable = AppCompatResources.getDrawable(context, drawableRes)?.apply {
                    // Rules without a color attribute leave the drawable untinted.
                    resolveColor(context)?.let {
                        DrawableCompat.setTint(this, it)
                    }
                }
            }
            return cachedDrawable
        }
    }

    /**
     * Values are nullable so an id can be present yet disabled; both lookups treat a null value
     * like a missing key.
     */
    private val colorRules = HashMap<String, ColorRule?>().apply {
        populateRules(this)
    }

    /**
     * Example: "impact_helping" gives the theme's impact_helping_color. "Locked" has no color
     * attribute and "foo" has no entry, so both give -0xff01.
     */
    @JvmStatic
    fun resolveColor(context: Context, id: String?) =
        colorRules[id]?.resolveColor(context) ?: -0xff01

    /**
     * Returns null for a null, unknown or null-mapped id; otherwise returns the rule's cached,
     * tinted drawable.
     */
    @JvmStatic
    fun resolveDrawable(context: Context, id: String?) =
        colorRules[id]?.resolveDrawable(context)

    /**
     * Puts a new instance in place of every rule, so cached drawables and colors are resolved
     * again against the next context passed in.
     */
    fun reload() {
        colorRules.clear()
        populateRules(colorRules)
    }

    /**
     * Keys must match exactly and are case-sensitive. Their spelling varies (underscores, hyphens,
     * a space), so a caller's id must be copied as written. Two ColorRule instances keep separate
     * caches even when built with the same arguments.
     */
    private fun populateRules(map: HashMap<String, ColorRule?>) {
        // These four locals are reused across the impact and solvalix rules below.
        val green = AttrIds.impact_helping_color
        val orange = AttrIds.impact_hurting_color
        val neutral1 = DrawableIds.impact_neutral
        val neutral2 = AttrIds.impact_neutral_color
        // impact icons
        map["impact_helping"] = ColorRule(
            DrawableIds.impact_helping,
            green
        )
        map["impact_hurting"] = ColorRule(
            DrawableIds.impact_hurting,
            orange
        )
        map["impact_neutral"] = ColorRule(
            neutral1,
            neutral2
        )
        // Uses the same drawable and color as impact_neutral but is its own rule, so it caches its
        // own Drawable instance.
        map["impact_neutral_small"] = ColorRule(
            neutral1,
            neutral2
        )
        // When impact is allowed, this id is kept but set to null, so it gets no drawable and the
        // fallback color; otherwise it is tinted with icon_tint.
        map["impact_no_settings"] = if (AllowedFeatures.isImpact) {
            null
        } else {
            ColorRule(
                DrawableIds.impact_no_settings,
                AttrIds.icon_tint
            )
        }
        map["impact_flag"] = ColorRule(
            DrawableIds.impact_flag,
            orange
        )

        // solvalix
        map["solvalix_high"] = ColorRule(
            DrawableIds.solvalix_high,
            green
        )
        map["solvalix_medium"] = ColorRule(
            DrawableIds.solvalix_medium,
            neutral2
        )
        map["solvalix_low"] = ColorRule(
            DrawableIds.solvalix_low,
            orange
        )
        // others
        map["Locked"] = ColorRule(
            DrawableIds.locked,
            null
        )
        // Like every rule from Locked down to LONG_FLIGHT, this one has no color attribute, so its
        // drawable comes back untinted and resolveColor for its id returns -0xff01.
        map["Permissioned"] = ColorRule(
            DrawableIds.permissioned,
            null
        )
        map["MD_delayed"] = ColorRule(
            DrawableIds.md_delayed,
            null
        )
        map["MD_Realtime_Non"] = ColorRule(
            DrawableIds.md_realtime_non,
            null
        )
        // This key uses hyphens where MD_Realtime_Non uses underscores, and lookups must match
        // that exactly.
        map["MD_Realtime-Con"] = ColorRule(
            DrawableIds.md_realtime_con,
            null
        )
        map["MD_Realtime-Level2"] = ColorRule(
            DrawableIds.md_realtime_level2,
            null
        )
        map["frozen"] = ColorRule(
            DrawableIds.frozen,
            null
        )
        map["delayed_frozen"] = ColorRule(
            DrawableIds.delayed_frozen,
            null
        )
        map["halted"] = ColorRule(
            DrawableIds.halted,
            null
        )
        map["Morning_Expiration"] = ColorRule(
            DrawableIds.morning_expiration,
            null
        )
        // Each Margin and Short key exists in an _L form and a _D form, mapped to separate
        // drawables. The registry never chooses between them; the caller's id decides.
        map["Margin_03_L"] = ColorRule(
            DrawableIds.margin_03_l,
            null
        )
        map["Margin_03_D"] = ColorRule(
            DrawableIds.margin_03_d,
            null
        )
        map["Margin_02_L"] = ColorRule(
            DrawableIds.margin_02_l,
            null
        )
        map["Margin_02_D"] = ColorRule(
            DrawableIds.margin_02_d,
            null
        )
        map["Margin_01_L"] = ColorRule(
            DrawableIds.margin_01_l,
            null
        )
        map["Margin_01_D"] = ColorRule(
            DrawableIds.margin_01_d,
            null
        )
        map["Margin_00_L"] = ColorRule(
            DrawableIds.margin_00_l,
            null
        )
        map["Margin_00_D"] = ColorRule(
            DrawableIds.margin_00_d,
            null
        )
        map["Short_Avail_L"] = ColorRule(
            DrawableIds.short_avail_l,
            null
        )
        map["Short_Avail_D"] = ColorRule(
            DrawableIds.short_avail_d,
            null
        )
        map["Short_NotAvail_L"] = ColorRule(
            DrawableIds.short_not_avail_l,
            null
        )
        map["Short_NotAvail_D"] = ColorRule(
            DrawableIds.short_not_avail_d,
            null
        )
        map["Short_LowInv_D"] = ColorRule(
            DrawableIds.short_low_inv_d,
            null
        )
        map["Short_LowInv_L"] = ColorRule(
            DrawableIds.short_low_inv_l,
            null
        )
        map["TP_Australia"] = ColorRule(
            DrawableIds.tp_australia,
            null
        )
        map["TP_Austria"] = ColorRule(
            DrawableIds.tp_austria,
            null
        )
        map["TP_Belgium"] = ColorRule(
            DrawableIds.tp_belgium,
            null
        )
        map["TP_Brazil"] = ColorRule(
            DrawableIds.tp_brazil,
            null
        )
        map["TP_Canada"] = ColorRule(
            DrawableIds.tp_canada,
            null
        )
        map["TP_China"] = ColorRule(
            DrawableIds.tp_china,
            null
        )
        map["TP_Czech"] = ColorRule(
            DrawableIds.tp_czech,
            null
        )
        map["TP_Denmark"] = ColorRule(
            DrawableIds.tp_denmark,
            null
        )
        map["TP_Estonia"] = ColorRule(
            DrawableIds.tp_estonia,
            null
        )
        map["TP_EU"] = ColorRule(
            DrawableIds.tp_eu,
            null
        )
        map["TP_France"] = ColorRule(
            DrawableIds.tp_france,
            null
        )
        map["TP_Finland"] = ColorRule(
            DrawableIds.tp_finland,
            null
        )
        map["TP_Germany"] = ColorRule(
            DrawableIds.tp_germany,
            null
        )
        map["TP_Global"] = ColorRule(
            DrawableIds.tp_global,
            null
        )
        map["TP_Hong_Kong"] = ColorRule(
            DrawableIds.tp_hong_kong,
            null
        )
        map["TP_Hungary"] = ColorRule(
            DrawableIds.tp_hungary,
            null
        )
        map["TP_India"] = ColorRule(
            DrawableIds.tp_india,
            null
        )
        map["TP_Israel"] = ColorRule(
            DrawableIds.tp_israel,
            null
        )
        map["TP_Italy"] = ColorRule(
            DrawableIds.tp_italy,
            null
        )
        map["TP_Japan"] = ColorRule(
            DrawableIds.tp_japan,
            null
        )
        map["TP_Latvia"] = ColorRule(
            DrawableIds.tp_latvia,
            null
        )
        map["TP_Lithuania"] = ColorRule(
            DrawableIds.tp_lithuania,
            null
        )
        map["TP_Mexico"] = ColorRule(
            DrawableIds.tp_mexico,
            null
        )
        map["TP_Netherlands"] = ColorRule(
            DrawableIds.tp_netherlands,
            null
        )
        map["TP_Norway"] = ColorRule(
            DrawableIds.tp_norway,
            null
        )
        map["TP_Poland"] = ColorRule(
            DrawableIds.tp_poland,
            null
        )
        map["TP_Portugal"] = ColorRule(
            DrawableIds.tp_portugal,
            null
        )
        map["TP_Russian_Federation"] = ColorRule(
            DrawableIds.tp_russian_federation,
            null
        )
        map["TP_Singapore"] = ColorRule(
            DrawableIds.tp_singapore,
            null
        )
        map["TP_SouthAfrica"] = ColorRule(
            DrawableIds.tp_south_africa,
            null
        )
        map["TP_South_Korea"] = ColorRule(
            DrawableIds.tp_south_korea,
            null
        )
        map["TP_Spain"] = ColorRule(
            DrawableIds.tp_spain,
            null
        )
        map["TP_Sweden"] = ColorRule(
            DrawableIds.tp_sweden,
            null
        )
        map["TP_Switzerland"] = ColorRule(
            DrawableIds.tp_switzerland,
            null
        )
        map["TP_Taiwan"] = ColorRule(
            DrawableIds.tp_taiwan,
            null
        )
        // Unlike the other TP_ keys, this one contains a space rather than an underscore.
        map["TP_United Kingdom"] = ColorRule(
            DrawableIds.tp_united_kingdom,
            null
        )
        map["TP_US"] = ColorRule(
            DrawableIds.tp_us,
            null
        )
        map["TP_Value"] = ColorRule(
            DrawableIds.tp_value,
            null
        )
        map["GASOLINE"] = ColorRule(
            DrawableIds.gasoline,
            null
        )
        map["ELECTRICITY"] = ColorRule(
            DrawableIds.electricity,
            null
        )
        map["NATURAL_GAS"] = ColorRule(
            DrawableIds.natural_gas,
            null
        )
        map["ANIMAL"] = ColorRule(
            DrawableIds.animal,
            null
        )
        map["GRAINS"] = ColorRule(
            DrawableIds.grains,
            null
        )
        map["FRUITS"] = ColorRule(
            DrawableIds.fruits,
            null
        )
        map["DAIRY"] = ColorRule(
            DrawableIds.dairy,
            null
        )
        map["SHORT_FLIGHT"] = ColorRule(
            DrawableIds.short_flight,
            null
        )
        map["MEDIUM_FLIGHT"] = ColorRule(
            DrawableIds.medium_flight,
            null
        )
        map["LONG_FLIGHT"] = ColorRule(
            DrawableIds.long_flight,
            null
        )
    }
}
