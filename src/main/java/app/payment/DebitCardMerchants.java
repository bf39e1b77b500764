package app.payment;

import java.util.ArrayList;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckScanAccount;
import AlvoVik.KeyCallbackError;

import lorvavia.core.DebitCard;
import lorvavia.core.IbAccount;
import lorvavia.core.MerchantEntry;
import lorvavia.core.ReportCallback;

import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

import app.text.Log2;

/**
 * Reports to the server, which answers with the current debit card merchants, and tells the
 * listener on the main thread whether they differ from the merchants stored before.
 */
public class DebitCardMerchants extends LorvaViaModel.KeyAction {
  private final String reportingId;
  private final Listener listener;
  private Result result;

  public DebitCardMerchants(AlvoVikClient api, String reportingId, Listener listener) {
    super("DebitCardMerchantsAction", api);
    this.reportingId = reportingId;
    this.listener = listener;
  }

  @Override
  public void execute(AlvoVikClient api) {
    final boolean extLogEnabled = Log2.isExtLogEnabled();
    final ArrayList<MerchantEntry> stored = api.getDcMerchantsLocal(extLogEnabled, LorvaViaModel.getApp().getPlatformAccessor());
    api.reportToServer2(extLogEnabled, reportingId, new ReportCallback() {
      @Override
      public void onAccounts(boolean hasDebitCard, ArrayList<DebitCard> debitCards, ArrayList<MerchantEntry> merchants,
                             boolean dcAvailable, boolean ddAvailable, CheckScanAccount[] checkScanAccounts, boolean csAvailable,
                             IbAccount[] ibAccounts) {
        // An empty list from the server leaves the stored merchants in place, so it is no change.
        complete(new Result(merchants != null && !merchants.isEmpty() && !sameMerchants(stored, merchants)));
      }

      @Override
      public void onError(KeyCallbackError keyCallbackError) {
        complete(new Result(keyCallbackError));
      }
    });
  }

  private void complete(Result result) {
    this.result = result;
    postNotification();
  }

  private static boolean sameMerchants(ArrayList<MerchantEntry> a, ArrayList<MerchantEntry> b) {
    if (a == null || a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      MerchantEntry x = a.get(i);
      MerchantEntry y = b.get(i);
      if (!x.name.equals(y.name) || x.timeout != y.timeout || x.standard != y.standard) {
        return false;
      }
    }
    return true;
  }

  @Override
  public NamedRunnable createNotifier() {
    return new NamedRunnable("DebitCardMerchantsAction notify") {
      @Override
      public void run() {
        listener.onResult(result);
      }
    };
  }

  /**
   * changed is true when the server sent merchants other than the stored ones; an error result is
   * never changed.
   */
  public static class Result extends LorvaViaModel.ActionResult {
    public final boolean changed;

    public Result(boolean changed) {
      this.changed = changed;
    }

    public Result(KeyCallbackError error) {
      super(error);
      changed = false;
    }

    public boolean isChanged() {
      return changed;
    }
  }

  public interface Listener {
    void onResult(Result result);
  }
}
