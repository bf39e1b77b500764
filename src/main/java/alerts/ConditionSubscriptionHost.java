package alerts;

import app.orders.Contract;

/**
 * The subscription behind the condition editor: the condition's contract, price rule, percent
 * index and bounds, and its messages.
 */
public interface ConditionSubscriptionHost {

    void onContractChanged(Contract contract);

    void onIndexChanged(int newIndex);

    String getLowerValue();

    String getUpperValue();

    void onRuleChanged(String ruleType, String condition, String newType);

    void onQueryChanged(String query);

    String getConidEx();

    String getContractDescription();

    void setContractData(String conidEx, String contractDescription, String value);

    void showError(String message);
}
