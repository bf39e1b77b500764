package app.store;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.message.FixMessage;
import app.text.tags.FixTags;
import control.MktDataChangeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * One keyed row of a RowGroup: the row's contract and the last market data message for it.
 */
public class CellHolder {
   public final ComboContract contract;
   public final String key;
   public FixMessage message;
   /** The row as a market data record: the scanner table shows it and hears its updates. */
   public final ScanResult result;

   public CellHolder(ComboContract contract, String key) {
      this.contract = contract;
      this.key = key;
      this.result = new ScanResult(contract);
   }

   public static List<ScanResult> resultsOf(List<CellHolder> rows) {
      List<ScanResult> results = new ArrayList<>(rows.size());
      for (CellHolder row : rows) {
         results.add(row.result);
      }
      return results;
   }

   public String getKey() {
      return this.key;
   }

   public void setMessage(FixMessage message) {
      this.message = message;
      // the row's contract as the row names it, which the scanner table's row is built from
      result.setContractDetails(new ContractDetails(null, message.getFieldValue(FixTags.SYMBOL.getId()), message.getFieldValue(FixTags.COMPANY_NAME.getId()), message.getFieldValue(FixTags.EXCHANGE.getId()), null, null));
      result.onMarketData(message, new MktDataChangeSet());
   }

   /**
    * The row's current message, encoded for the message handler; null before any row is loaded.
    */
   public String getMessage() {
      return this.message != null ? this.message.encode() : null;
   }

   /**
    * Merges the update's fields into the held row; each changed field is recorded in changes.
    */
   public void update(FixMessage row, MktDataChangeSet changes) {
      if (this.message == null) {
         this.message = new FixMessage(row);
      } else {
         this.message.mergeChanges(row, null, changes);
      }
      result.onMarketData(row, new MktDataChangeSet());
   }
}
