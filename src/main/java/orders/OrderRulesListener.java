/*
 * Receives the OrderRulesResponse for a rules request, or error text.
 */
package orders;

public interface OrderRulesListener {
    public void onRules(OrderRulesResponse rules);
    public void onError(String errorMsg);
}
