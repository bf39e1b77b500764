/*
 * Table column labelled with the watch header string whose cells are always blank. It swaps in
 * dedicated cell and header layouts, draws its header text and gravity onto a supplied TextView,
 * and makes WatchCellHolder instances that clear their text on every bind.
 */
package app.partitions;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;

import app.model.BaseRow;
import portfoliodata.Descriptor;
import app.resources.AndroidResources;

public final class ImpactWatchColumn extends TableColumn<BaseRow<?, ?>> {
   public ImpactWatchColumn(String id, int weight) {
      super(id, weight, 17, R.id.COLUMN_1, new String[]{AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)});
      this.setCellLayout(R.layout.impact_column_cell);
      this.setHeaderLayout(R.layout.impact_table_header_cell);
   }

   @Override
   public void setupTextView(TextView view) {
      if (view != null) {
         view.setText(this.getTitle());
         view.setGravity(this.getGravity());
      }

   }

   @Override
   public String getTitle() {
      // Looked up from resources on each call rather than reusing the constructor's header array.
      return AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH);
   }

   @Override
   public ColumnHolder<?, ?> createHolder(View view) {
      return new ImpactWatchColumn.WatchCellHolder(view);
   }

   public static final class WatchCellHolder extends ColumnHolder<BaseRow<Descriptor, Object>, Descriptor> {
      public final TextView textView;

      public WatchCellHolder(View view) {
         super(view);
         TextView text;
         // A null view leaves textView null, which bindRow tolerates.
         if (view != null) {
            text = (TextView)view.findViewById(R.id.TEXT);
         } else {
            text = null;
         }

         this.textView = text;
      }

      @Override
      public void bindRow(BaseRow<Descriptor, Object> row) {
         TextView text = this.textView;
         if (text != null) {
            // Any row binds to empty text; the row's data is not read.
            text.setText("");
         }

      }
   }
}
