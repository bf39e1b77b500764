/*
 * Base store for a user's scanner list, holding the raw saved entries, the instrument columns from
 * the server and the list items built from them. Construction reads saved text into entries; load
 * fetches columns once through Control, and applySnapshot rebuilds listItems from entries, keeping
 * only entries buildItem accepts. Edits go to listItems and entries together, and save writes
 * entries back as text, one per line with fields joined by '|'. Subclasses supply storage,
 * persistence and defaults.
 */
package app.store;

import control.Control;
import utils.CommonUtils2;
import app.text.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SettingsStore {
   /**
    * Set to the most recently constructed store; cleared only by clearInstance.
    */
   public static SettingsStore instance;
   public List<Instrument> columns;
   /**
    * Saved entries in order; may hold entries with no list item when buildItem rejects them.
    */
   public List<ScannerDetails> entries;
   public final List<ScannerDefinition> listItems = new CopyOnWriteArrayList<>();
   /**
    * True when entries came from stored text or a server snapshot.
    */
   public boolean stored;

   public SettingsStore() {
      this.loadEntries();
      instance = this;
   }

   public static void applyResult(SettingsStore store, MarketHoursAdapter result) {
      store.applySnapshot(result);
   }

   public static void clearInstance() {
      instance = null;
   }

   public static ScannerDetails parseEntry(String text) {
      DelimitedTokenizer tokenizer = new DelimitedTokenizer(text, "|");
      // Reads five '|' fields in the order appendEntry writes them: name, instrument code, scanner
      // type code, location code, then the filter pairs.
      return new ScannerDetails(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken(), PairListUtils.parsePairs(new CopyOnWriteArrayList<>(), tokenizer.nextToken()));
   }

   public static List<ScannerDetails> parseEntries(String text) {
      List<ScannerDetails> result = new ArrayList<>();
      if (CommonUtils2.isNotEmpty(text)) {
         // One entry per line; empty or null text yields an empty list.
         DelimitedTokenizer tokenizer = new DelimitedTokenizer(text, "\n");

         while(tokenizer.hasMoreTokens()) {
            result.add(parseEntry(tokenizer.nextToken()));
         }
      }

      return result;
   }

   public boolean isAllowedTransition(ConidExchange from, ConidExchange to) {
      // Only a move from a non-exclusive exchange to an exclusive one is refused; from null, to
      // non-exclusive, or exclusive to exclusive are all allowed.
      return from == null || to.getType() != ExchangeType.EXCLUSIVE || from.getType() == ExchangeType.EXCLUSIVE;
   }

   public abstract boolean isAvailable();

   public void insertItem(InstrumentScanner item, int position) {
      this.listItems.add(position, item);
      List<ScannerDetails> entries = this.entries;
      int entryIndex;
      // The entry goes just after the previous list item's details, because entries may contain
      // rows without list items; if those details are not found, indexOf gives -1 and the entry
      // lands at 0.
      if (position == 0) {
         entryIndex = 0;
      } else {
         entryIndex = entries.indexOf(((InstrumentScanner)this.listItems.get(position - 1)).getDetails()) + 1;
      }

      entries.add(entryIndex, item.getDetails());
   }

   public InstrumentScanner buildItem(ScannerDetails details) {
      int columnIndex = PairListUtils.indexOfKey(this.columns, details.getInstrumentCode());
      if (columnIndex != -1) {
         Instrument instrument = this.columns.get(columnIndex);
         String filter = details.getLocationCode();
         // Accepted only if the instrument is known, the scanner type is one of its types, and the
         // location filter is empty, "All", or one of its type items.
         if (PairListUtils.indexOfKey(instrument.getScannerTypes(), details.getScannerTypeCode()) != -1
               && (CommonUtils2.isEmptyText(filter) || CommonUtils2.equalStrings("All", filter) || PairListUtils.indexOfKey(instrument.getTypeItems(), filter) != -1)) {
            return new InstrumentScanner(details, instrument);
         }
      }

      return null;
   }

   public List<Instrument> getColumns() {
      return this.columns;
   }

   public abstract List<BlobScanner> getDefaultItems();

   public String getDisplayName(InstrumentScanner item) {
      ScannerDetails details = item.getDetails();
      // Relies on the scanner type being in the instrument's types, which buildItem checks when
      // creating items.
      int index = PairListUtils.indexOfKey(item.getInstrument().getScannerTypes(), details.getScannerTypeCode());
      String name = ((BaseItem)item.getInstrument().getScannerTypes().get(index)).getValue();
      return this.makeUnique(name, details.getInstrumentCode(), 0);
   }

   public List<ScannerDefinition> getListItems() {
      return this.listItems;
   }

   public abstract boolean isMigrationNeeded();

   public boolean isDuplicate(String name, String exchange) {
      return PairListUtils.indexOfEntry(this.entries, name, exchange) > -1;
   }

   // Appends an increasing counter to the name until no entry with that name and exchange exists.
   public final String makeUnique(String name, String exchange, int counter) {
      String candidate;
      if (counter > 0) {
         candidate = name + " " + counter;
      } else {
         candidate = name;
      }

      // E.g. if entries already hold "Top" and "Top 1" on the same exchange, the calls try
      // counters 0 and 1 and return "Top 2".
      if (this.isDuplicate(candidate, exchange)) {
         return this.makeUnique(name, exchange, counter + 1);
      }

      return candidate;
   }

   public abstract void onSaved();

   public abstract void persist(boolean flag);

   public abstract String readStoredText();

   public void load(final SettingsStore.LoadCallback callback) {
      // Columns are fetched at most once; later calls report loaded at once. The flag passed is
      // true when no stored entries were loaded.
      if (this.columns == null) {
         Control.getInstance().loadSettings(!this.stored, new AlertData() {
            @Override
            public void onError(String message) {
               callback.onError(message);
            }

            @Override
            public void onLoaded(MarketHoursAdapter result) {
               applyResult(SettingsStore.this, result);
               callback.onLoaded();
            }
         });
      } else {
         callback.onLoaded();
      }

   }

   public final void loadEntries() {
      String text = this.readStoredText();
      this.entries = new CopyOnWriteArrayList<>();
      boolean hasStored;
      // Stored text counts only when no migration is needed; otherwise entries stay empty and
      // stored is false.
      if (text != null && !this.isMigrationNeeded()) {
         hasStored = true;
      } else {
         hasStored = false;
      }

      this.stored = hasStored;
      if (hasStored) {
         List<ScannerDetails> parsed = parseEntries(text);
         this.entries.addAll(parsed);
      }

   }

   public final void applySnapshot(MarketHoursAdapter result) {
      this.columns = result.getColumns();
      // Server entries replace the local ones and are saved immediately.
      if (result.getEntries() != null) {
         this.entries = result.getEntries();
         this.stored = true;
         this.save();
      }

      List<ScannerDefinition> built = new CopyOnWriteArrayList<>();

      for (ScannerDetails details : this.entries) {
         InstrumentScanner item = this.buildItem(details);
         if (item != null) {
            built.add(item);
         }
      }

      this.listItems.clear();
      this.listItems.addAll(built);
   }

   /**
    * Neither clearAll nor removeItem saves; the stored text changes only on save().
    */
   public void clearAll() {
      this.listItems.clear();
      this.entries.clear();
   }

   public void removeItem(InstrumentScanner item) {
      this.listItems.remove(item);
      this.entries.remove(item.getDetails());
   }

   public void save() {
      StringBuffer buffer = new StringBuffer();
      int last = this.entries.size() - 1;

      for(int i = 0; i <= last; ++i) {
         this.appendEntry(buffer, this.entries.get(i));
         if (i < last) {
            buffer.append("\n");
         }
      }

      this.writeStoredText(buffer.toString());
      this.persist(false);
      this.onSaved();
   }

   public final void appendEntry(StringBuffer buffer, ScannerDetails details) {
      PairListUtils.appendPair(buffer, details.getName(), "|");
      PairListUtils.appendPair(buffer, details.getInstrumentCode(), "|");
      PairListUtils.appendPair(buffer, details.getScannerTypeCode(), "|");
      PairListUtils.appendPair(buffer, details.getLocationCode(), "|");
      PairListUtils.serializePairs(details.getFilters(), buffer);
   }

   public abstract void writeStoredText(String text);

   /**
    * onSymbolChanged and onChanged default to doing nothing, so implementers need only the error
    * and loaded callbacks.
    */
   public interface LoadCallback {
      void onError(String message);

      void onLoaded();

      default void onSymbolChanged(String symbol) {
      }

      default void onChanged() {
      }
   }
}
