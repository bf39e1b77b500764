package app.store;

import java.util.List;

/**
 * The scanner settings a load returns: the instrument columns and, when the server keeps them, the
 * saved scanner entries (null when it does not).
 */
public class MarketHoursAdapter {
   public final List<Instrument> columns;
   public final List<ScannerDetails> entries;

   public MarketHoursAdapter(List<Instrument> columns, List<ScannerDetails> entries) {
      this.columns = columns;
      this.entries = entries;
   }

   public List<Instrument> getColumns() {
      return this.columns;
   }

   public List<ScannerDetails> getEntries() {
      return this.entries;
   }
}
