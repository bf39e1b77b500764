package app.alert;

import alert.AlertInfo.AlertCondition;
import alert.ReportType;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the conditions of one contract row of the alert panel.
 */
public class ConditionFactory {

    /**
     * The low bound comes first with "<=", then the high bound with ">="; both carry the contract,
     * which is what the panel pairs them by when it loads them back into one row.
     */
    public static List<AlertCondition> createConditions(String conidEx, String contractDescription, float low, float high) {
        return Arrays.asList(createCondition(conidEx, contractDescription, low, "<="),
                createCondition(conidEx, contractDescription, high, ">="));
    }

    private static AlertCondition createCondition(String conidEx, String contractDescription, float value, String operator) {
        AlertCondition condition = new AlertCondition();
        condition.setType(ReportType.TYPE_SEVEN.getId());
        condition.setConidEx(conidEx);
        condition.setContractDescription(contractDescription);
        condition.setValue(String.valueOf(value));
        condition.setOperator(operator);
        condition.setLogicBind("o");
        return condition;
    }
}
