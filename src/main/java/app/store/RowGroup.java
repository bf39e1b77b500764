/*
 * Keeps a titled group of keyed cells built from a tagged message and applies later market data
 * updates to them. load resets the group from the message's ROW_TAG groups, creating one
 * CellHolder per row with a contract from CONID_TAG; applyUpdates then matches incoming rows to
 * those cells by ROW_TAG value. The cell list is copy-on-write, so iterating readers see a stable
 * snapshot while it changes.
 */
package app.store;

import app.contract3.ComboContract;
import control.Control;
import control.MessageHandler;
import control.MktDataChangeSet;
import app.columnids.MarketDataRequest;
import app.message.FixMessage;
import app.message.FixParser;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.VectorList;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class RowGroup {
   public final List<CellHolder> items = new CopyOnWriteArrayList<>();
   public String subtitle;
   public String title;

   /**
    * Builds one contract per ROW_TAG group from its CONID_TAG value without touching the group's
    * state.
    */
   public static List<ComboContract> extractContracts(RowGroupMessage message) {
      List<ComboContract> contracts = new ArrayList<>();
      Vector rows = FixParser.groupByTag(FixTags.ROW_TAG.getId(), message);

      for(int i = 0; i < rows.size(); ++i) {
         FixMessage row = (FixMessage)rows.elementAt(i);
         contracts.add(new ComboContract(FixTags.CONID_TAG.getFrom(row)));
      }

      return contracts;
   }

   /**
    * Linear scan returning the first cell whose key equals key, or null.
    */
   public final CellHolder findItem(String key) {
      for(int i = 0; i < this.items.size(); ++i) {
         CellHolder item = this.items.get(i);
         if (CommonUtils2.equalStrings(item.getKey(), key)) {
            return item;
         }
      }

      return null;
   }

   public void applyUpdates(MarketDataRequest request) {
      VectorList rows = FixParser.groupByTag(FixTags.ROW_TAG.getId(), request);
      int size = rows.size();
      MessageHandler handler = Control.getInstance().getMessageHandler();

      for(int i = 0; i < size; ++i) {
         FixMessage row = (FixMessage)rows.get(i);
         String key = FixTags.ROW_TAG.getFrom(row);
         // Rows with an empty key, or a key with no matching cell, are skipped; each matched cell
         // is updated with a fresh change set and, if a message handler is registered, its message
         // is handed on.
         if (CommonUtils2.isNotEmpty(key)) {
            CellHolder item = this.findItem(key);
            if (item != null) {
               item.update(row, new MktDataChangeSet());
               if (handler != null) {
                  handler.handle(item.getMessage());
               }
            }
         }
      }

   }

   public List<CellHolder> getItems() {
      return this.items;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public String getTitle() {
      return this.title;
   }

   public void load(RowGroupMessage message) {
      // Clearing first means a reload replaces, not appends to, the previous cells.
      this.items.clear();
      this.title = FixTags.TITLE_TAG.getFrom(message);
      this.subtitle = FixTags.SUBTITLE_TAG.getFrom(message);
      Vector rows = FixParser.groupByTag(FixTags.ROW_TAG.getId(), message);

      for(int i = 0; i < rows.size(); ++i) {
         FixMessage row = (FixMessage)rows.elementAt(i);
         CellHolder item = new CellHolder(new ComboContract(FixTags.CONID_TAG.getFrom(row)), FixTags.ROW_TAG.getFrom(row));
         item.setMessage(row);
         this.items.add(item);
      }

   }
}
