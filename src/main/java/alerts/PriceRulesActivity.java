package alerts;

import app.orders.Contract;

import app.alerts2.ConditionEditSubscription;

import atws.shared.chart.PriceFormatter;

import control.Control;
import control.PriceRule;

import orders.OrderRulesListener;
import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * The logic behind the condition editor: the condition's contract, the order rules asked for it,
 * the price and percent index picked, and the view that applies the rules once they arrive.
 */
public class PriceRulesActivity {

    private final ConditionEditSubscription m_subscription;
    private ConditionEditView m_view;

    private String m_conidEx;
    private String m_contractDescription;
    /** The stored value of the condition; the price picked once the rules arrive. */
    private String m_priceKey;
    private double m_price;
    private int m_index;

    private OrderRulesResponse m_rulesResponse;
    private boolean m_rulesReady;

    /** The bounds of the condition's value; no message carries them yet. */
    private String m_lowerValue;
    private String m_upperValue;
    private String m_ruleType;
    private String m_condition;
    private String m_type;
    private String m_query;

    public PriceRulesActivity(ConditionEditSubscription subscription, ConditionEditView view) {
        m_subscription = subscription;
        m_view = view;
    }

    /**
     * The one-line description of a contract: its name, exchange and currency, the empty ones
     * left out.
     */
    public static String contractDescription(String contractName, String exchange, String currency) {
        StringBuilder description = new StringBuilder();
        for (String part : new String[]{contractName, exchange, currency}) {
            if (CommonUtils2.isNotEmpty(part)) {
                if (description.length() > 0) {
                    description.append(' ');
                }
                description.append(part);
            }
        }
        return description.toString();
    }

    public static OrderRulesResponse getRulesResponse(PriceRulesActivity owner) {
        return owner.m_rulesResponse;
    }

    public static void setRulesReady(PriceRulesActivity owner, boolean ready) {
        owner.m_rulesReady = ready;
    }

    public static String getPriceKey(PriceRulesActivity owner) {
        return owner.m_priceKey;
    }

    public static void setPriceKey(PriceRulesActivity owner, String priceKey) {
        owner.m_priceKey = priceKey;
    }

    public static void setPrice(PriceRulesActivity owner, double price) {
        owner.m_price = price;
    }

    public static ConditionEditView getRulesProcessor(PriceRulesActivity owner) {
        return owner.m_view;
    }

    public String getConidEx() {
        return m_conidEx;
    }

    public String getContractDescription() {
        return m_contractDescription;
    }

    /**
     * Takes the contract of an existing condition and its value, then asks the rules of the
     * contract; the value becomes the price picked once they arrive.
     */
    public void setContractData(String conidEx, String contractDescription, String value) {
        m_conidEx = conidEx;
        m_contractDescription = contractDescription;
        m_priceKey = value;
        requestRules();
    }

    /**
     * Takes the contract chosen in the picker and asks its rules; the price then starts from the
     * rules' limit price.
     */
    public void setContract(Contract contract) {
        m_conidEx = contract.getContractKey();
        m_contractDescription = contractDescription(contract.getContractDescription().getDescription(),
                contract.getContractDescription().getExchange(), null);
        m_priceKey = null;
        requestRules();
    }

    private void requestRules() {
        m_rulesReady = false;
        m_rulesResponse = null;
        if (m_conidEx == null) {
            return;
        }
        final String conidEx = m_conidEx;
        Control.getInstance().requestOrderRules(m_conidEx, 'B', null, new OrderRulesListener() {
            @Override
            public void onRules(OrderRulesResponse rules) {
                if (!conidEx.equals(m_conidEx)) {
                    return;
                }
                m_rulesResponse = rules;
                new RulesCallback(PriceRulesActivity.this, m_subscription).startAction();
            }

            @Override
            public void onError(String errorMsg) {
                m_subscription.showError(errorMsg);
            }
        }, null, false);
    }

    public void selectIndex(int index) {
        m_index = index;
    }

    public int currentIndex() {
        return m_index;
    }

    /** The price increment of the rules at the given price. */
    public double calculate(double price) {
        return new PriceFormatter(m_rulesResponse, null).getPriceIncrement(price);
    }

    public PriceRule currentRule() {
        return m_rulesResponse != null ? m_rulesResponse.getPriceRules() : null;
    }

    /** Whether the rules of the contract have arrived. */
    public boolean isActive() {
        return m_rulesReady;
    }

    public double currentMargin() {
        return m_price;
    }

    public void bindView(ConditionEditView view) {
        m_view = view;
    }

    public String computeLowerValue() {
        return m_lowerValue;
    }

    public String computeUpperValue() {
        return m_upperValue;
    }

    public void updateRule(String ruleType, String condition, String newType) {
        m_ruleType = ruleType;
        m_condition = condition;
        m_type = newType;
    }

    public void applyQuery(String query) {
        m_query = query;
    }
}
