/*
 * Defines the option filters the exercise screen offers, each with a string id, and maps ids back
 * to filters. listAvailable and getDefault both check the strategy-grouping feature flag, so when
 * that feature is off STRATEGY is neither offered nor the default.
 */
package atws.activity.exercise

import control.Control

enum class OptionFilter(val id: String) {
    STRATEGY("strategy"),
    LONG_AND_SHORT("long_and_short"),
    UPCOMING_EXP_AND_DIV("upcoming_exp_and_div"),
    EXP_IN_DAYS("exp_in_days");

    companion object OptionFilterLookup {
        fun listAvailable(): List<OptionFilter> {
            return ArrayList<OptionFilter>().apply {
                if (control.Control.getInstance().allowedFeatures.isStrategyGroupingSupported())
                    add(STRATEGY)
                add(LONG_AND_SHORT)
                add(UPCOMING_EXP_AND_DIV)
                add(EXP_IN_DAYS)
            }
        }
        /**
         * Falling back to LONG_AND_SHORT keeps the default inside listAvailable. When grouping is
         * off, fromId("strategy") therefore returns LONG_AND_SHORT, as does any unknown id.
         */
        fun getDefault() =
            if (control.Control.getInstance().allowedFeatures.isStrategyGroupingSupported())
                STRATEGY
            else
                LONG_AND_SHORT

        // The last available filter with a matching id wins; otherwise the default is returned
        fun fromId(optionFilterId: String): OptionFilter =
            getDefault().let { default ->
                listAvailable().fold(default) { acc, item ->
                    if (item.id == optionFilterId) item else acc
                }
            }

    }
}
