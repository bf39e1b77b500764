/*
 * Builds "WS" watchlist storage requests and parses JSON-encoded watchlist names into hidden row
 * kinds. The main constructor writes the request id, new id, action code and optional flags, then
 * calls addItemFields for each item. addItemFields adds id, symbol and exchange and, for SAVE, a
 * JSON data field built from the item's entries. Factories fix action, flags and timestamp values.
 * The nested enums hold the action codes and the row kinds with their JSON keys.
 */
package fenlemex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.locale.LocalizedStrings;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import contract.item.QuotePersistentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistStorageMessage extends FixMessage {
  /**
   * Set once in the main constructor, which every other constructor delegates to.
   */
  public final WatchlistStorageAction action;

  /**
   * Returns null for the visible CONIDEX kind and for names that do not parse as a JSON object,
   * including a null name, whose exception is caught. optString gives an empty string when the key
   * is absent. The name is upper-cased first, so a lower-case "h" key matches "H" and values come
   * back upper-cased.
   */
  public static String parseRowValue(WatchlistRowType rowType, String watchlistName) {
    if (!rowType.isHidden()) {
      return null;
    }

    try {
      JSONObject json = new JSONObject(watchlistName.toUpperCase());
      return json.optString(rowType.jsonParamName());
    } catch (Exception e) {
      utils.CommonUtils2.logException(e);
    }

    return null;
  }

  /**
   * A name that fails to parse leaves json null, which detectRowType maps to UNKNOWN.
   */
  public static WatchlistRowType parseRowType(String watchlistName) {
    JSONObject json = null;

    try {
      json = new JSONObject(watchlistName.toUpperCase());
    } catch (Exception e) {
      utils.CommonUtils2.logException(e);
    }

    return detectRowType(json);
  }

  /**
   * Kinds are checked in declaration order and the first key found wins, so an object holding both
   * "C" and "H" yields CONIDEX.
   */
  public static WatchlistRowType detectRowType(JSONObject json) {
    WatchlistRowType unknown = WatchlistRowType.UNKNOWN;
    if (json == null) {
      return unknown;
    }

    for (WatchlistRowType rowType : WatchlistRowType.values()) {
      if (json.has(rowType.jsonParamName())) {
        return rowType;
      }
    }

    return unknown;
  }

  /**
   * Returns null when no action has that code.
   */
  public static WatchlistStorageAction findActionByCode(String code) {
    for (WatchlistStorageAction action : WatchlistStorageAction.values()) {
      if (CommonUtils2.equalStrings(action.action(), code)) {
        return action;
      }
    }

    return null;
  }

  /**
   * Identical to createGetAndSubscribeOnce except for the flag value, 2 instead of 1.
   */
  public static WatchlistStorageMessage createGetAndSubscribe(WatchlistItem entry) {
    return new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE, Arrays.asList(entry), 2L);
  }

  public static WatchlistStorageMessage createGetAndSubscribeOnce(WatchlistItem entry) {
    WatchlistStorageMessage msg = new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE, Arrays.asList(entry), 1L);
    return msg;
  }

  public static WatchlistStorageMessage createInitSetup() {
    WatchlistStorageMessage msg = new WatchlistStorageMessage(WatchlistStorageAction.INIT_SETUP, new ArrayList(0));
    msg.setTimestamp(30000L);
    return msg;
  }

  /**
   * An exchange equal to "-", ignoring case, marks the entry as a combo.
   */
  public static boolean isCombo(WatchlistItem entry) {
    return utils.CommonUtils2.equalsIgnoreCaseNullable(entry.getExchange(), "-");
  }

  public static WatchlistStorageMessage createListWatchlist(List<WatchlistItem> watchlistItems) {
    return new WatchlistStorageMessage(WatchlistStorageAction.LIST_WATCHLIST, watchlistItems);
  }

  public static WatchlistStorageMessage createUnsubscribe(List<WatchlistItem> list) {
    WatchlistStorageMessage msg = new WatchlistStorageMessage(WatchlistStorageAction.UNSUBSCRIBE, list, 4L);
    return msg;
  }

  public static WatchlistStorageMessage createSave(List<WatchlistItem> watchlistItems) {
    return new WatchlistStorageMessage(WatchlistStorageAction.SAVE, watchlistItems);
  }

  public static WatchlistStorageMessage createSaveWithHash(List<WatchlistItem> watchlistItems) {
    WatchlistStorageMessage msg = new WatchlistStorageMessage(WatchlistStorageAction.SAVE, watchlistItems, 32L);
    return msg;
  }

  /**
   * Single-item unsubscribe sends no flags, while createUnsubscribe sends 4.
   */
  public static WatchlistStorageMessage createUnsubscribeOne(WatchlistItem item) {
    return new WatchlistStorageMessage(WatchlistStorageAction.UNSUBSCRIBE, item);
  }

  public WatchlistStorageMessage(WatchlistStorageAction action, WatchlistItem entry) {
    this(action, Arrays.asList(entry));
  }

  public WatchlistStorageAction getAction() {
    return action;
  }

  /**
   * Each field is written only when its value is non-empty. The symbol is skipped for
   * LIST_WATCHLIST, GET_AND_SUBSCRIBE and UNSUBSCRIBE, so only SAVE and INIT_SETUP can carry it.
   */
  public final void addItemFields(WatchlistStorageAction action, WatchlistItem entry) {
    String symbol = entry.getSymbol();
    String conid = entry.getConid();

    if (CommonUtils2.isNotEmpty(conid)) {
      addField(FixTags.STORAGE_ID.create(conid));
    }

    if ((action != WatchlistStorageAction.LIST_WATCHLIST) && (action != WatchlistStorageAction.GET_AND_SUBSCRIBE) && (action != WatchlistStorageAction.UNSUBSCRIBE) &&
    (CommonUtils2.isNotEmpty(symbol))) {
      addField(FixTags.STORAGE_SYMBOL.create(symbol));
    }

    String exchange = entry.getExchange();
    if (CommonUtils2.isNotEmpty(exchange)) {
      addField(FixTags.STORAGE_EXCHANGE.create(exchange));
    }

    // SAVE adds one data field holding an object whose "I" array contains each entry's storage
    // JSON in list order; two rows give {"I":[{...},{...}]}. No data field is written when the
    // entries are empty.
    if (action == WatchlistStorageMessage.WatchlistStorageAction.SAVE) {
      List<QuotePersistentItem> rows = entry.getEntries();
      if (CommonUtils2.isEmptyCollection(rows)) {
        return;
      }

      JSONObject hashTable = new JSONObject();
      JSONArray columns = new JSONArray();

      try {
        hashTable.put("I", columns);

        for (QuotePersistentItem row : rows) {
          String str = row.getStorageJson();
          columns.put(new JSONObject(str));
        }
      } catch (JSONException e) {
        utils.CommonUtils2.logException(e);
      }

      addField(FixTags.STORAGE_DATA.create(hashTable.toString()));
    }
  }

  public WatchlistStorageMessage(WatchlistStorageAction action, List<WatchlistItem> watchlistItems) {
    this(action, watchlistItems, 0L);
  }

  public WatchlistStorageMessage(WatchlistStorageAction action, List<WatchlistItem> watchlistItems, long flags) {
    super("WS");
    this.action = action;

    // Only LIST_WATCHLIST gets a timestamp here. createInitSetup sets its own value after
    // construction.
    if (action == WatchlistStorageAction.LIST_WATCHLIST) {
      setTimestamp(7000L);
    }

    // Request ids take the form "WS.<n>", taken from nextId(); the reply is matched by the message's own id (20244).
    addField(FixTags.REQUEST_ID.create("WS." + nextId()));
    addNewId();
    addField(FixTags.STORAGE_ACTION.create(action.action()));

    // Flags come before the item fields here, whereas ScannerStorageMessage appends them after its
    // items.
    if (flags != 0L) {
      addField(FixTags.STORAGE_FLAGS.create(flags));
    }

    for (WatchlistItem watchlistItem : watchlistItems)
      addItemFields(action, watchlistItem);
  }

  /**
   * True only when bit 64 is set: flags 96 (64+32) pass, while 32 alone does not.
   */
  public static boolean hasHashFlag(long flags) {
    return (flags & 64L) == 64L;
  }

  /**
   * LIST_WATCHLIST and INIT_SETUP return true from initialListAction, and SAVE and
   * GET_AND_SUBSCRIBE from saveHashValue. UNSUBSCRIBE keeps both defaults of false.
   */
  public enum WatchlistStorageAction {
    LIST_WATCHLIST {
      public String action() {
        return "L";
      }

      public boolean initialListAction() {
        return true;
      }
    }, UNSUBSCRIBE {
      public String action() {
        return "U";
      }
    }, SAVE {
      public String action() {
        return "S";
      }

      public boolean saveHashValue() {
        return true;
      }
    }, GET_AND_SUBSCRIBE {
      public String action() {
        return "G";
      }

      public boolean saveHashValue() {
        return true;
      }
    }, INIT_SETUP {
      public String action() {
        return "I";
      }

      public boolean initialListAction() {
        return true;
      }
    };

    public abstract String action();

    public boolean initialListAction() {
      return false;
    }

    public boolean saveHashValue() {
      return false;
    }
  }

  /**
   * Row kinds, each recognised by the key its JSON-encoded watchlist name contains. Every kind
   * except CONIDEX is hidden, and UNKNOWN has no key and a localized label.
   */
  public enum WatchlistRowType {
    CONIDEX {
      public String description() {
        return null;
      }

      public boolean isHidden() {
        return false;
      }

      public String jsonParamName() {
        return "C";
      }
    }, HEADER_ROW_JSON {
      public String description() {
        return "Header";
      }

      public String jsonParamName() {
        return "H";
      }
    }, BALANCE_ROW_JSON {
      public String description() {
        return "Cash Balance";
      }

      public String jsonParamName() {
        return "B";
      }
    }, MKT_STAT_ROW_JSON {
      public String description() {
        return "Market Statistics";
      }

      public String jsonParamName() {
        return "M";
      }
    }, NOTES_ROW_JSON {
      public String description() {
        return "Notes";
      }

      public String jsonParamName() {
        return "N";
      }
    }, UNKNOWN_CONIDEX {
      public String description() {
        return "Non rendered instrument";
      }

      public String jsonParamName() {
        return "UC";
      }
    }, UNKNOWN {
      public String description() {
        return LocalizedStrings.translate(LocalizedStrings.unknownLabel);
      }

      public String jsonParamName() {
        return null;
      }
    };

    /**
     * A non-empty user column id prefixes the description, so "Col1" with NOTES_ROW_JSON gives
     * "Col1(Notes)". Without one, a header row reads "Blank" and CONIDEX returns null.
     */
    public String createDescription(String userColId) {
      if (CommonUtils2.isNotEmpty(userColId)) {
        return userColId + "(" + description() + ")";
      }
      if (this == HEADER_ROW_JSON) {
        return "Blank";
      }
      return description();
    }

    public abstract String description();

    public abstract String jsonParamName();

    public boolean isHidden() {
      return true;
    }
  }
}
