/*
 * Controls a quote subscription: symbol, list table model, resubscribing and on/off state.
 */
package app.scanner;

public interface SubscriptionHost {

    void setSymbol(String symbol);

    ScannersListTableModel getQuoteModel();

    void setQuoteModel(ScannersListTableModel quoteModel);

    void resubscribe();

    void setSubscribed(boolean subscribe);
}
