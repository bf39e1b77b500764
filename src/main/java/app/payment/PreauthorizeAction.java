/*
 * Background action that preauthorizes a debit card payment and reports the outcome through its
 * listener. execute unpacks the PaymentDetails, decrypts the stored id and calls
 * preAuthorizeDebitCard. Either callback passes a PreauthorizeResult to listener.onPreauthResult
 * before the notification is posted. The notifier built by createNotifier later calls
 * listener.onNotified.
 */
package app.payment;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.PaymentType;

import lorvavia.core.AuthorizeCallback;

import lorvavia.model.LorvaViaModel;

import host.EncryptedString;
import host.TagLogger;

import tasks.NamedRunnable;

import app.text.Log2;

public class PreauthorizeAction extends LorvaViaModel.KeyAction {

  private final TagLogger log;
  public final String accountId;
  public final PaymentDetails paymentDetails;
  private final EncryptedString token = new EncryptedString();
  private final PreauthorizeListener listener;

  public PreauthorizeAction(AlvoVikClient api,
                            String accountId,
                            PaymentDetails paymentDetails,
                            String id,
                            PreauthorizeListener listener) {
    super("PreauthorizeAction", api);
    this.accountId = accountId;
    this.paymentDetails = paymentDetails;
    // The id is kept only in encrypted form. It is decrypted when the call is made and again for
    // onIdReceived.
    this.token.setValue(id);
    this.listener = listener;
    log = new TagLogger(listener.getAccountId() + " IBK:");
  }

  @Override
  public void execute(AlvoVikClient api) {
    log.log("PreauthorizeAction started", true);
    PaymentType paymentType = paymentDetails.getType();
    String primaryValue = paymentDetails.getPrimaryValue();
    String secondaryValue = paymentDetails.getSecondaryValue();
    String tertiaryValue = paymentDetails.getTertiaryValue();
    final String decryptedId = token.getDecryptedValue();
    final boolean extLogEnabled = Log2.isExtLogEnabled();
    // The argument order differs from the PaymentDetails field order: accountId and the type sit
    // between the secondary and tertiary values.
    api.preAuthorizeDebitCard(extLogEnabled, primaryValue, secondaryValue, accountId, paymentType, tertiaryValue, decryptedId, new AuthorizeCallback() {
      @Override
      public void onFlag(boolean result, String expirationValue) {
        log.log("***preauthorizeDebitCard() success; result=" + result + "; expiration=" + expirationValue);
        // expirationValue must parse as a decimal long, so "1800" gives 1800; otherwise parseLong
        // throws before any result is stored or notified. The result flag is only logged.
        complete(new PreauthorizeResult(Long.parseLong(expirationValue)));
        listener.onIdReceived(token.getDecryptedValue());
      }

      @Override
      public void onError(KeyCallbackError keyCallbackError) {
        log.err("***preauthorizeDebitCard() fail; error=" + keyCallbackError.getCode() + ":" + keyCallbackError.getDescription());
        complete(new PreauthorizeResult(keyCallbackError));
      }

      // Storing the result first lets onNotified find it once the notification runs.
      private void complete(PreauthorizeResult result) {
        listener.onPreauthResult(result);
        postNotification();
      }
    });
  }

  @Override
  public final NamedRunnable createNotifier() {
    return new NamedRunnable("PreauthorizeAction notify") {
      @Override
      public void run() {
        listener.onNotified();
      }
    };
  }

  public static class PreauthorizeResult extends LorvaViaModel.ActionResult {
    public final long expiration;

    public PreauthorizeResult(long expiration) {
      this.expiration = expiration;
    }

    /**
     * Error form: carries the error and sets expiration to -1.
     */
    public PreauthorizeResult(KeyCallbackError error) {
      super(error);
      expiration = -1;
    }

    public long getExpiration() {
      return expiration;
    }
  }

  public interface PreauthorizeListener extends LorvaViaModel.StringListener {
    String getAccountId();
    void onPreauthResult(PreauthorizeResult result);
    void onNotified();
  }
}
