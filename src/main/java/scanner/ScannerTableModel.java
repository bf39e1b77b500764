/*
 * Drives a scanner list: subscribe sends a scan request through Control, and the callbacks fill
 * the host's list model. Every model change from a callback is posted through host.post, so list
 * updates run wherever the host executes posted tasks. onUpdate rebuilds the rows from scan
 * results and then attaches a change listener to each result, while onFail shows plain symbol rows
 * instead. The subscribed flag stops repeated subscribe or unsubscribe calls from sending
 * duplicate requests.
 */
package scanner;

import amc.table.ListState;

import app.locale.LocalizedStrings;
import app.model.BaseRow;
import app.model.DisplayItem;
import app.model.ListModel;
import app.model.RowList;
import app.model.TextRow;
import app.store.CellHolder;
import app.store.ScanResult;
import app.store.ScanResultListener;
import app.store.ScannerListener;

import control.ColumnDataSource;
import control.Control;

import java.util.List;
import java.util.Vector;

import utils.CommonUtils2;

public class ScannerTableModel {
   public final ScannerHost host;
   public final ListModel model;
   public boolean subscribed = false;
   public String title = "";
   public String subtitle = "";
   public String symbol;
   public ScanResultListener dataListener = new ScanResultListener() {
      @Override
      public void onResultChanged(final ScanResult result) {
         // Refresh only the changed row when supported, otherwise the first row
         if (ScannerTableModel.this.model.isAutoUpdate()) {
            ScannerTableModel.this.host.post(new Runnable() {
               @Override
               public void run() {
                  ScannerTableModel.this.removeRow(result);
               }
            });
         } else {
            ScannerTableModel.this.host.post(new Runnable() {
               @Override
               public void run() {
                  ScannerTableModel.this.model.updateItem(0);
               }
            });
         }

      }
   };
   public final ScannerSubscriptionCallback messageListener = new ScannerSubscriptionCallback() {
      @Override
      public void onFail(final String[] symbols) {
         ScannerTableModel.this.host.post(new Runnable() {
            @Override
            public void run() {
               ScannerTableModel.this.setSymbols(symbols);
            }
         });
      }

      @Override
      public void onUpdate(final List<CellHolder> rows, final String subtitle, final String title) {
         // Cells are converted to results before posting, so only the finished list is handed to
         // the posted task.
         final List<ScanResult> results = CellHolder.resultsOf(rows);
         ScannerTableModel.this.host.post(new Runnable() {
            @Override
            public void run() {
               ScannerTableModel.this.setRows(title, subtitle, results);
            }
         });
      }
   };

   public ScannerTableModel(ScannerHost host) {
      this.host = host;
      this.model = host.getModel();
      // The list starts in the loading state until a subscribe or a callback replaces it.
      this.model.setState(ListState.LOADING, LocalizedStrings.translate(LocalizedStrings.loadingDotted));
   }

   public String getTitle() {
      return this.title;
   }

   public String getSymbol() {
      return this.symbol;
   }

   public void setSymbol(String symbol) {
      this.symbol = symbol;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   /**
    * Posted, so the empty state and the cleared list apply only when the host runs the task;
    * subscribe uses this to show its loading text.
    */
   public final void showMessage(final String message) {
      this.host.post(new Runnable() {
         @Override
         public void run() {
            ScannerTableModel.this.model.setState(ListState.EMPTY, message);
            ScannerTableModel.this.model.clear();
         }
      });
   }

   /**
    * Matches by identity against each row's record and refreshes only the first match; a result
    * with no row is ignored.
    */
   public final void removeRow(ColumnDataSource record) {
      Vector items = this.model.getItems();
      int size = items.size();

      for(int i = 0; i < size; ++i) {
         if (((DisplayItem)items.elementAt(i)).record() == record) {
            this.model.updateItem(i);
            break;
         }
      }

   }

   public final void setSymbols(String[] symbols) {
      RowList rows = this.model.getItems();
      // Existing rows are dropped first, so each failure replaces the list with one selected text
      // row per symbol; an empty array leaves an empty list.
      rows.removeAllElements();
      String[] values = symbols;
      int count = symbols.length;

      for(int i = 0; i < count; ++i) {
         String text = values[i];
         BaseRow row = new TextRow(text);
         row.setSelected(true);
         rows.add(row);
      }

      this.model.notifySizeChanged();
      this.host.onRowsChanged();
      this.host.onSymbolsLoaded(symbols);
   }

   public final void setRows(String title, String subtitle, List<ScanResult> results) {
      this.title = title;
      this.subtitle = subtitle;
      RowList rows = this.model.getItems();
      rows.removeAllElements();
      int size = results.size();

      for(int i = 0; i < size; ++i) {
         ScanResult result = results.get(i);
         rows.add(new ScannerRow(result));
      }

      // The noData text is set on every rebuild, including when results is empty.
      this.model.setState(ListState.EMPTY, LocalizedStrings.translate(LocalizedStrings.noData));
      this.model.notifySizeChanged();
      this.host.onRowsChanged();

      // Listeners are attached only after the rows exist, so a change callback can find its row
      // through removeRow.
      for(int i = 0; i < size; ++i) {
         results.get(i).setResultListener(this.dataListener);
      }

   }

   public void subscribe() {
      if (CommonUtils2.isExtLogEnabled()) {
         StringBuilder message = new StringBuilder();
         message.append("ScannerTableModel: subscribing [m_subscribed=");
         message.append(this.subscribed);
         message.append("]");
         CommonUtils2.logMessage(message.toString());
      }

      if (!this.subscribed) {
         // A detailed request takes precedence; the query symbol is used only when
         // getSubscriptionRequest returns null.
         if (this.host.getSubscriptionRequest() != null) {
            Control.getInstance().subscribeScanner(this.host.getSubscriptionRequest(), this.messageListener);
         } else {
            Control.getInstance().subscribeScannerByName(this.host.getQuerySymbol(), this.messageListener);
         }

         this.showMessage(LocalizedStrings.translate(LocalizedStrings.loadingDotted));
         // Setting the flag after the request means a second subscribe before unsubscribe sends
         // nothing.
         this.subscribed = true;
      }

   }

   public void unsubscribe() {
      this.doUnsubscribe(true);
   }

   /**
    * With sendMessage false only the local flag is cleared; Control is told only when the model
    * was subscribed.
    */
   public void doUnsubscribe(boolean sendMessage) {
      if (CommonUtils2.isExtLogEnabled()) {
         StringBuilder message = new StringBuilder();
         message.append("ScannerTableModel: unsubscribing [m_subscribed=");
         message.append(this.subscribed);
         message.append("; sendMessage=");
         message.append(sendMessage);
         message.append("]");
         CommonUtils2.logMessage(message.toString());
      }

      if (this.subscribed && sendMessage) {
         Control.getInstance().unsubscribeScanner();
      }

      this.subscribed = false;
   }
}
