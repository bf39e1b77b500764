package atws.shared.ui.table;

import android.content.Context;

import app.contract3.ComboContract;

/**
 * A table row of a contract with market data: the symbol cells read its symbol and exchange texts
 * and whether its market data is restricted.
 */
public interface MarketDataRow {

    String getSymbolOnlyString();

    String getExchange();

    String getSecurityType();

    String getPrimaryExchange();

    /** The text of the position held outside the account, shown beside the symbol. */
    String getExtPositionText();

    CharSequence getSymbolExchangeText(Context context);

    /** The exchange text shown after the symbol when the market data is restricted. */
    CharSequence displayExchange(Context context);

    ComboContract getContract();

    String getCompanyName();

    String getTradingClass();

    boolean isRestricted();
}
