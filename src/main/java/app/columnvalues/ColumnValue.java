/*
 * Pairs a column definition with a data record as a row, and takes its short title from the
 * record's field at the requested index.
 */
package app.columnvalues;

import app.model.BaseRow;
import app.navigation.ColumnTitleProvider;

import atws.shared.columnchooser.ColumnFlag;
import atws.shared.columnchooser.WebAppColumn;

import control.Record;

public class ColumnValue extends BaseRow implements ColumnTitleProvider {

   public final WebAppColumn column;

   public final Record record;

   public ColumnValue(WebAppColumn clm, Record rec) {
      column = clm;
      record = rec;
   }

   public WebAppColumn getColumn() {
      return column;
   }

   /**
    * The flag is ignored, and the title is null when there is no record.
    */
   @Override
   public String getColumnShortTitle(int col, ColumnFlag flag) {
      return record != null ? record.getFieldValue(col) : null;
   }
}
