/*
 * Card model that also supplies the debit card accounts and the merchant list. getMerchants builds
 * the list from the client's local data and caches it. updateMerchants refreshes in the
 * background, drops the cache when the result reports a change, and delivers the update to the
 * listener. If no listener is attached, the update stays pending until setListener attaches one.
 */
package app.payment;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;

import lorvavia.core.DebitCard;
import lorvavia.core.MerchantEntry;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

import java.util.ArrayList;

import app.text.Log2;

public class MerchantController extends CardActionController<MerchantController.MerchantListener> {
  public static String imKey = LorvaViaModel.registerModelId("CRD");
  public static boolean expandSingleAccount = false;
  private ArrayList<Merchant> merchants;
  private DebitCardMerchants.Result merchantUpdate;

  public MerchantController(ModelCache models, String modelId) {
    super(models, modelId);
  }

  @Override
  public String getModelId() {
    return imKey;
  }

  public CardAccount[] getAccounts() {
    return buildAccounts(getPlatform());
  }

  public ArrayList<Merchant> getMerchants() {
    // Standard merchants come first, then the rest, each group in response order. A null response
    // caches an empty list, which stays until updateMerchants reports a change.
    if (merchants == null) {
      ArrayList<MerchantEntry> respMerchants = getApi().getDcMerchantsLocal(Log2.isExtLogEnabled(), getPlatform());
      if (respMerchants != null) {
        merchants = new ArrayList<>(respMerchants.size());
        for (int i = 0; i < respMerchants.size(); i++) {
          MerchantEntry e = respMerchants.get(i);
          if (e.standard) {
            merchants.add(new Merchant(e));
          }
        }
        for (int i = 0; i < respMerchants.size(); i++) {
          MerchantEntry e = respMerchants.get(i);
          if (!e.standard) {
            merchants.add(new Merchant(e));
          }
        }
      } else {
        merchants = new ArrayList<Merchant>(0);
      }
    }
    return merchants;
  }

  @Override
  public void setListener(MerchantListener listener) {
    super.setListener(listener);
    if (listener != null) {
      notifyMerchantUpdate();
    }
  }

  public void updateMerchants() {
    isStateValid();
    new DebitCardMerchants(getApi(), getModelId(), new DebitCardMerchants.Listener() {
      @Override
      public void onResult(DebitCardMerchants.Result result) {
        merchantUpdate = result;
        // Clearing the cache makes the next getMerchants call rebuild the list from the client.
        if (merchantUpdate.isChanged()) {
          merchants = null;
        }
        notifyMerchantUpdate();
      }
    }).start();
  }

  private void notifyMerchantUpdate() {
    MerchantController.MerchantListener merchantListener = getListener();
    if (merchantListener != null) {
      // The listener gets null when no update is pending. Clearing after delivery limits each
      // update to one delivery.
      merchantListener.onMerchantUpdate(merchantUpdate);
      merchantUpdate = null;
    } else if (merchantUpdate != null) {
      logger.log("notifyUpdateMerchantsResult notification is skipped due to missing listener"+ getSessionState(), true);
    }
  }

  public static CardAccount[] buildAccounts(IPlatformAccessor platform) {
    CardAccount[] accounts;
    ArrayList<DebitCard> debitCards = AlvoVikClient.getStoredDebitCards(Log2.isExtLogEnabled(), platform);
    if (debitCards != null) {
      // With expandSingleAccount set and exactly one stored card, the array is padded to 30
      // entries. The real card comes first, followed by placeholders with ids such as "1234@1" to
      // "1234@29" and the same enabled state.
      if (debitCards.size() == 1 && expandSingleAccount) {
        CardAccount template = new CardAccount(debitCards.get(0));
        accounts = new CardAccount[30];
        accounts[0] = template;
        for (int i = 1; i < accounts.length; i++) { // create placeholder accounts using template's ID and enabled state
          accounts[i] = new CardAccount(template.getId()  + "@" + i, template.isEnabled());
        }
      } else {
        accounts = new CardAccount[debitCards.size()];
        for (int i = 0; i < accounts.length; i++) {
          accounts[i] = new CardAccount(debitCards.get(i));
        }
      }
    } else {
      // A null stored-card list yields an empty array rather than null.
      accounts = new CardAccount[0];
    }
    return accounts;
  }

  public interface MerchantListener extends CardActionListener {
    void onMerchantUpdate(DebitCardMerchants.Result merchantUpdate);
  }
}
