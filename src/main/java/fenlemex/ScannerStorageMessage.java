/*
 * Builds "SS" scanner storage requests. The base constructor writes a fresh request id, the new
 * message id and the action code, in that order. The other constructors then append per-scanner or
 * per-item fields and, when flags are nonzero, a flags field last. The static factories choose the
 * action and flags, and the WithHash and ByKey variants pass a nonzero flag. createList instead
 * uses addContracts, which sends only an id and an exchange per item.
 */
package fenlemex;

import java.util.List;

import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;

public class ScannerStorageMessage extends FixMessage {
  public ScannerStorageMessage(ScannerStorageAction action) {
    // Scanner storage message type "SS"; request ids take the form "SS.<n>"; the reply is matched by the message's own id (20244).
    super("SS");

    addField(FixTags.REQUEST_ID.create("SS." + nextId()));
    addNewId();
    addField(FixTags.STORAGE_ACTION.create(action.action()));
  }

  public static ScannerStorageMessage createClose(String scannerId, String scannerName) {
    return new ScannerStorageMessage(ScannerStorageAction.CLOSE, scannerId, scannerName, 0L);
  }

  public static ScannerStorageMessage createCloseAll(List<WatchlistItem> watchlistItems) {
    return new ScannerStorageMessage(ScannerStorageAction.CLOSE, watchlistItems, 0L);
  }

  public static ScannerStorageMessage createSaveAll(List<WatchlistItem> watchlistItems) {
    return new ScannerStorageMessage(ScannerStorageAction.SAVE, watchlistItems, 0L);
  }

  public static ScannerStorageMessage createSaveAllWithHash(List<WatchlistItem> watchlistItems) {
    ScannerStorageMessage msg = new ScannerStorageMessage(ScannerStorageAction.SAVE, watchlistItems, 32L);

    return msg;
  }

  public static ScannerStorageMessage createGet(String scannerId, String scannerName) {
    return new ScannerStorageMessage(ScannerStorageAction.GET, scannerId, scannerName, 0L);
  }

  /**
   * The key goes into the id field and no name field is written, because the null name fails the
   * isNotEmpty check.
   */
  public static ScannerStorageMessage createGetByKey(String key) {
    ScannerStorageMessage msg = new ScannerStorageMessage(ScannerStorageAction.GET, key, null, 128L);

    return msg;
  }

  public static ScannerStorageMessage createList(List<WatchlistItem> watchlistItems) {
    ScannerStorageMessage msg = new ScannerStorageMessage(ScannerStorageAction.LIST);

    msg.addContracts(watchlistItems);

    return msg;
  }

  /**
   * Each item adds an id field followed by an exchange field, so the pairs stay in item order. No
   * emptiness check is made here, and no symbol or saved hash is added.
   */
  public final void addContracts(List<WatchlistItem> watchlistItems) {
    for (WatchlistItem watchlistItem : watchlistItems) {
      addField(FixTags.STORAGE_ID.create(watchlistItem.getConid()));
      addField(FixTags.STORAGE_EXCHANGE.create(watchlistItem.getExchange()));
    }
  }

  public ScannerStorageMessage(ScannerStorageAction action, String scannerId, String scannerName, long flags) {
    this(action);

    addField(FixTags.STORAGE_ID.create(scannerId));
    // The scanner name travels in the exchange field and is left out when empty.
    if (CommonUtils2.isNotEmpty(scannerName)) {
      addField(FixTags.STORAGE_EXCHANGE.create(scannerName));
    }

    if (flags != 0L) {
      addField(FixTags.STORAGE_FLAGS.create(flags));
    }
  }

  public ScannerStorageMessage(ScannerStorageAction action, List<WatchlistItem> watchlistItems, long flags) {
    this(action);

    for (WatchlistItem watchlistItem : watchlistItems) {
      addField(FixTags.STORAGE_ID.create(watchlistItem.getConid()));

      // Only SAVE inserts symbol and saved hash between id and exchange. CLOSE writes just id and
      // exchange for each item.
      switch (action) {
        case SAVE:
          addField(FixTags.STORAGE_SYMBOL.create(watchlistItem.getSymbol()));
          addField(FixTags.STORAGE_DATA.create(watchlistItem.getSavedHash()));
          break;
      }

      addField(FixTags.STORAGE_EXCHANGE.create(watchlistItem.getExchange()));
    }

    if (flags != 0L) {
      addField(FixTags.STORAGE_FLAGS.create(flags));
    }
  }
}
