/*
 * Holds the option chain of one security and loads its expirations. load sends either a reference
 * request or a chain request, and on success replaces the exchanges, current exchange, expirations
 * and current expiration with the reply, then builds one unloaded ExpirationStrikes per
 * expiration. After that, further calls only report onDone; a failed load keeps the chain unloaded
 * so it can be tried again.
 */
package app.options;

import utils.CommonUtils2;
import java.util.ArrayList;
import java.util.List;

import control.Control;

public class OptionChain {
  private final String symbol;
  private final String tradingSymbol;
  private final String exchange;
  private String currentExchange;
  /**
   * exchanges and currentExpiration are null until the first successful load, while expirations
   * starts as an empty list.
   */
  private List<String> exchanges;
  private ExpirationData currentExpiration;
  private List<ExpirationData> expirations;
  private final List<ExpirationStrikes> strikes;
  private boolean loaded;

  public OptionChain(String symbol, String displayValue, String exchange, String current) {
    strikes = new ArrayList<>();
    expirations = new ArrayList<>();
    this.symbol = symbol;
    this.tradingSymbol = displayValue;
    this.exchange = exchange;
    currentExchange = current;
  }

  public String getCurrentExchange() {
    return currentExchange;
  }

  public ExpirationData getCurrentExpiration() {
    return currentExpiration;
  }

  public List<String> getExchanges() {
    return exchanges;
  }

  public List<ExpirationData> getExpirations() {
    return expirations;
  }

  public List<ExpirationStrikes> getStrikes() {
    return strikes;
  }

  public void load(boolean reference, ChainCallback callback) {
    if (loaded) {
      if (callback != null) {
        callback.onDone();
      }
    } else {
      OptionRequest request;
      if (reference) {
        request = OptionRequest.forReference(symbol);
      } else {
        // A blank trading symbol falls back to the plain symbol, and the current exchange is sent
        // in the request's trading-class field.
        String key = CommonUtils2.isNotBlank(tradingSymbol) ? tradingSymbol : symbol;
        request = OptionRequest.forOptionChain(key, exchange, currentExchange);
      }
      Control.getInstance().requestExpirations(request, new ExpirationListener() {
        @Override public void onError(String message) {
          if (callback != null) {
            callback.onError(message);
          }
        }

        @Override public void onExpirations(List<String> exchangeItems, String current,
            List<ExpirationData> items, ExpirationData expiration) {
          exchanges = exchangeItems;
          currentExchange = current;
          expirations = items;
          currentExpiration = expiration;
          // Strike holders from an earlier reply are dropped here; each new one fetches its
          // contracts only when its own load is called.
          strikes.clear();
          for (ExpirationData expiration1 : items) {
            ExpirationStrikes node = new ExpirationStrikes(OptionChain.this, expiration1);
            strikes.add(node);
          }
          loaded = true;
          if (callback != null) {
            callback.onDone();
          }
        }
      });
    }
  }
}
