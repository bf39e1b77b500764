/*
 * Price wheel for the order editor driven by the order's price rules: the wheel is built from
 * tick-size rules with a rule-dependent lower bound, positions are labelled as step multiples
 * formatted by the price rules, and typed text is parsed back into a price.
 */
package orders.editor

import android.view.View
import android.view.ViewGroup
import atws.shared.activity.orders.OrderUtils
import atws.shared.ui.component.NumericLabelAxis
import atws.shared.ui.component.RangeWheelAdapter
import atws.shared.ui.component.TickSizeRules
import atws.shared.ui.component.WheelAdapter
import atws.shared.ui.component.WheelView
import control.PriceRule
import control.PriceValue
import orders.OrderRulesResponse

class RulePriceWheelAdapter(private val priceValue: PriceValue,
                            private val editorFields: OrderEditorFields,
                            private val priceHolder: OrderEditorAdapter.PriceViewHolder,
                            private val rulesResponse: OrderRulesResponse,
                            group: ViewGroup, defaultValue: Double) : NumericLabelAxis(group, defaultValue) {

    override fun createButton(listener: View.OnClickListener, selected: String): WheelView = OrderWheelPicker(container, listener, selected)

    override fun createLabels(holder: TickSizeRules): Array<RangeWheelAdapter> =
            adjustForCenter(holder.mode, arrayOf(PriceRuleAdapter(holder, priceValue.value, editorFields)))

    override fun formatLabel(value: Double): String {
        val step = this.step
        // Wheel values count steps, e.g. 25 with a step of 0.04 gives a price of 1.0 before
        // formatting.
        val priceValue = value * step
        return OrderUtils.formatDisplayValue(priceValue, priceHolder.m_editorModifiedListener.rulesResponse.priceRules, true)
    }

    override fun parse(value: String?): Double? {
        // A none text maps to NO_PRICE; a parse failure or a max sentinel value yields null.
        if (PriceRule.isNone(value))
            return PriceRule.NO_PRICE

        return rulesResponse.priceRules.parse(value)
                ?.takeIf { !PriceRule.isMaxSentinel(it.value) }
                ?.value
    }

    override fun buildWheelValues(inHolder: TickSizeRules): Array<RangeWheelAdapter> {
        val priceRule = priceHolder.m_editorModifiedListener.rulesResponse.priceRules
        // If negatives are allowed the lower bound is -1e6, if zero is allowed it is 0.0,
        // otherwise one step, e.g. 0.01; the bound is set on a copy of the rules.
        val minPrice = when {
            priceRule.allowsNegative() -> -1e6
            priceRule.allowsZero() -> 0.0
            else -> inHolder.step
        }

        return super.buildWheelValues(inHolder.copy().setMinValue(minPrice))
    }
}
