package app.currency;

import app.message.FixToken;

import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.VectorList;

/**
 * Class that will represent an available currency pair.
 */
public class CurrencyPair {
    public String symbol;
    public String conid;
    public String baseCurrency;
    public String quoteCurrency;

    public CurrencyPair(String symbol, String conid, String baseCurrency, String quoteCurrency) {
        this.symbol = symbol;
        this.conid = conid;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
    }

    /**
     * True when either side of the pair equals the currency.
     */
    public boolean matchesCurrency(String currency) {
        return CommonUtils2.equalStrings(baseCurrency, currency) || CommonUtils2.equalStrings(quoteCurrency, currency);
    }

    /**
     * Method that for the parsed fields of a message, will extract the relevant information
     * from the given fields and initialize a new CurrencyPair object.
     *
     * @param fields the parsed fields of a message
     * @return the initialized CurrencyPair object, null if the fields are malformed
     */
    public static CurrencyPair parse(VectorList fields) {
        String symbol = null;
        String conid = null;
        String baseCurrency = null;
        String quoteCurrency = null;
        for (int i = 0; i < fields.size(); i++) {
            FixToken field = (FixToken) fields.get(i);
            if (FixTags.SYMBOL.getId() == field.getTag()) {
                symbol = field.getValue();
                if (symbol != null) {
                    // Symbols must have exactly two dot-separated parts. For example, "EUR.USD"
                    // gives base EUR and quote USD, while "EURUSD" or "A.B.C" are logged and
                    // rejected below.
                    String[] parts = symbol.split("\\.");
                    if (parts.length == 2) {
                        baseCurrency = parts[0];
                        quoteCurrency = parts[1];
                    } else {
                        CommonUtils2.logErrorMessage("Malformed currency pair symbol: " + symbol);
                    }
                }
            } else if (FixTags.CONID_EX.getId() == field.getTag()) {
                conid = field.getValue();
            }
        }
        // A pair needs both a symbol that parses and a conid. Otherwise null is returned and the
        // caller skips it.
        if (symbol == null || conid == null || baseCurrency == null || quoteCurrency == null) {
            CommonUtils2.logErrorMessage("Malformed currency pair. symbol=" + symbol + ", conidEx=" + conid);
            return null;
        }
        return new CurrencyPair(symbol, conid, baseCurrency, quoteCurrency);
    }

    public String getConid() {
        return conid;
    }

    public double convert(double amount, CashBalance dest) {
        return amount * ExchangeRateCache.INSTANCE.getRate(this, dest);
    }

    /**
     * Method that given two currencies that are contained in this CurrencyPair, will return true if the order of the
     * given currencies is the same as this currency pair.
     *
     * @param baseCurrency the base currency of the pair
     * @param quoteCurrency the quote currency of the pair
     * @return true if pair has baseCurrency and quoteCurrency in the same order, false if baseCurrency and
     *         quoteCurrency are in the opposite order, null if this pair does not contain the currencies.
     */
    public Boolean getDirection(String baseCurrency, String quoteCurrency) {
        // A null result means the pair holds neither order, so callers must check for null before
        // unboxing.
        if (CommonUtils2.equalStrings(this.baseCurrency, baseCurrency) && CommonUtils2.equalStrings(this.quoteCurrency, quoteCurrency)) {
            return true;
        } else if (CommonUtils2.equalStrings(this.baseCurrency, quoteCurrency) && CommonUtils2.equalStrings(this.quoteCurrency, baseCurrency)) {
            return false;
        }
        return null;
    }

    /**
     * Method that given a CashBalance which represents one of the currencies contained in this currency pair, will
     * return the other currency in the pair.
     *
     * example: if balance is for USD, this pair is USD.SGD, we should return SGD.
     *
     * @param cashBalance the balance of one of the currencies in this pair
     * @return the other currency in this pair of the given currency, null if the given balance is null.
     */
    public String getOtherCurrency(CashBalance cashBalance) {
        if (cashBalance == null) {
            return null;
        }
        // Any name other than the base currency, even one not in the pair, returns the base
        // currency.
        return CommonUtils2.equalStrings(baseCurrency, cashBalance.getName()) ? quoteCurrency : baseCurrency;
    }

    public String getQuoteCurrency() {
        return quoteCurrency;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    @Override
    public String toString() {
        return "AvailableCurrencyPair{" +
                "" + baseCurrency + "->" + quoteCurrency +
                '}';
    }

}
