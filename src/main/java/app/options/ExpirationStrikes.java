/*
 * Holds the strikes of one expiration of an OptionChain and loads them on demand. load sends a
 * contract request for the expiration's id; a successful reply stores the currency and contracts
 * and rebuilds one StrikeItem per contract. After that, later calls only report onDone, while a
 * failed load leaves the object unloaded so the next call asks again.
 */
package app.options;

import java.util.ArrayList;
import java.util.List;

import control.Control;

public class ExpirationStrikes {
  private final OptionChain chain;
  private final ExpirationData expiration;
  /**
   * currency and contracts stay null until the first successful load.
   */
  private String currency;
  private List<StrikeContracts> contracts;
  private final List<StrikeItem> items;
  private boolean loaded;

  public ExpirationStrikes(OptionChain chain, ExpirationData expiration) {
    items = new ArrayList<>();
    this.chain = chain;
    this.expiration = expiration;
  }

  public List<StrikeContracts> getContracts() {
    return contracts;
  }

  public String getCurrency() {
    return currency;
  }

  /**
   * The callback may be null; a successful reply is still stored.
   */
  public void load(ChainCallback callback) {
    if (loaded) {
      if (callback != null) {
        callback.onDone();
      }
    } else {
      OptionRequest request = OptionRequest.forContract(expiration.getId());
      Control.getInstance().requestStrikes(request, new StrikeListener() {
        @Override public void onError(String message) {
          if (callback != null) {
            callback.onError(message);
          }
        }

        @Override
        public void onContracts(String currencyValue, List<StrikeContracts> contracts) {
          currency = currencyValue;
          ExpirationStrikes.this.contracts = contracts;
          items.clear();
          for (StrikeContracts strikeContracts : contracts) {
            StrikeItem strike = new StrikeItem(ExpirationStrikes.this, strikeContracts);
            items.add(strike);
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
