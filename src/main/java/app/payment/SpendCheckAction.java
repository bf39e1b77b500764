/*
 * Background action that asks the client how much can be spent on a debit card and reports the
 * balance through its listener. execute decrypts the card id and calls checkDebitCardBalance. Each
 * callback builds a SpendCheckResult, stores it through listener.onResult and posts a notification
 * whose runnable calls listener.onNotified. Two static flags can replace either outcome with a
 * simulated one.
 */
package app.payment;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import lorvavia.core.BalanceCallback;

import lorvavia.model.LorvaViaModel;

import host.EncryptedString;
import host.TagLogger;

import tasks.NamedRunnable;

import app.text.Log2;

import utils.ErrorReporter;

public class SpendCheckAction extends LorvaViaModel.KeyAction {
  /**
   * When set, a successful balance response is reported as KeyCallbackError.ERROR instead.
   */
  public static boolean simulateError=false;
  /**
   * When set, any error is reported as a success of 99999 USD stamped with the current time.
   */
  public static boolean simulateOk = false;
  public final String accountId;
  private final EncryptedString token;
  private final SpendCheckListener listener;
  private final TagLogger log;
  public static final ErrorReporter allowSpendPreference = new ErrorReporter("Allow HowMuchCanISpend", Boolean.TRUE);

  public SpendCheckAction(AlvoVikClient api, String accountId, String id, SpendCheckListener listener) {
    super("HowMuchCanISpendAction",  api);
    this.accountId = accountId;
    this.token = new EncryptedString(id);
    this.listener = listener;
    log = new TagLogger(listener.getAccountId() + " IBK:");
  }

  @Override
  public void execute(AlvoVikClient api) {
    api.checkDebitCardBalance(Log2.isExtLogEnabled(), token.getDecryptedValue(), accountId, null, new BalanceCallback() {
      @Override
      public void onTimedEvent(int amount, String ccy, long timestamp) {
        log.log("***checkDCBalance() success");
        if (simulateError) {
          log.err("simulating error Response");
          SpendCheckResult o = new SpendCheckResult(KeyCallbackError.ERROR);
          complete(o);
        } else {
          SpendCheckResult o = new SpendCheckResult(amount, ccy, timestamp);
          complete(o);
          // onIdReceived runs only for a real success, never for a simulated result in either
          // branch.
          listener.onIdReceived(token.getDecryptedValue());
        }
      }

      @Override
      public void onError(KeyCallbackError keyCallbackError) {
        log.err("***checkDCBalance.fail(); error=" + keyCallbackError.getCode() + ":" + keyCallbackError.getDescription());

        if (simulateOk) {
          log.err("simulating Ok Response");
          SpendCheckResult o = new SpendCheckResult(99999, "USD", System.currentTimeMillis());
          complete(o);
        } else {
          SpendCheckResult o = new SpendCheckResult(keyCallbackError);
          complete(o);
        }
      }

      // Hands the result to the listener first and only then posts the notification, so the
      // controller's onNotified reads the stored value.
      private void complete(SpendCheckResult result) {
        listener.onResult(result);
        postNotification();
      }
    });
  }

  @Override
  public NamedRunnable createNotifier() {
    return new NamedRunnable("HowMuchCanISpendAction notify"){
      @Override
      public void run() {
        listener.onNotified();
      }
    };
  }
  public static class SpendCheckResult extends LorvaViaModel.ActionResult {
    public final String balanceText;
    public final long timestamp;

    public SpendCheckResult(int amount, String ccy, long timestamp) {
      this.timestamp = timestamp;
      // Currency comes before amount, so "USD" and 250 give "USD 250".
      balanceText = ccy + " " + amount;
    }

    public String getBalanceText() {
      return balanceText;
    }

    public long getTimestamp() {
      return timestamp;
    }

    /**
     * Error form: no balance text, and a timestamp of -1.
     */
    public SpendCheckResult(KeyCallbackError error) {
      super(error);
      balanceText = null;
      timestamp = -1;
    }

    @Override
    public String toString() {
      // Returns a fixed label; the balance is not included.
      return "HowMuchCanISpendResult";
    }
  }

  public interface SpendCheckListener extends LorvaViaModel.StringListener {
    void onResult(SpendCheckResult result);
    String getAccountId();
    void onNotified();
  }
}
