package defaults;

import app.alert.ConditionsPanel;

import alert.AlertInfo;

/**
 * Puts the default conditions of every condition section into a first market alert.
 */
public class MtaAlertDefaults {

    public static void apply(AlertInfo alert) {
        ConditionsPanel.PriceSection.addConditions(alert);
        ConditionsPanel.ContractSection.applyNotChecked(alert);
        ConditionsPanel.RangeSection.addRangeConditions(alert);
        ConditionsPanel.OtherSection.addDefaultCondition(alert);
    }
}
