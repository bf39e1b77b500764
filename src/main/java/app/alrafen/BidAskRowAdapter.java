/*
 * Binds order-panel rows into a three-column table row of bid size, price and ask size, and paints
 * the price cell's background through a per-row border drawable. The holder looks up its views and
 * theme colors once, and bindRow then picks the text and fill colors for each row model.
 */
package app.alrafen;

import android.content.Context;
import android.view.View;

import atws.shared.activity.alrafen.AlraFenBidAskCell;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.MeasurableParent;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;
import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.orderpanel.OrderPanel;
import app.resources.AndroidResources;

public class BidAskRowAdapter extends TableColumn
{

  public static class BidAskViewHolder extends ColumnHolder
  {
    public final AlraFenBidAskCell bidCell;
    public final AlraFenBidAskCell askCell;
    public final FixedColumnTextView priceView;
    public final CornerBorderDrawable background;
    public int textColor;
    public int backgroundColor;

    public BidAskViewHolder(View rowView) 
    {
      super(rowView);
      
      Context context = rowView.getContext();
      // Bid and ask take 33 percent each and the price takes 34, so together they fill the row
      // width.
      bidCell = (AlraFenBidAskCell)findColumnView(rowView, ViewIds.alrafen_bid, 33);
      askCell = (AlraFenBidAskCell)findColumnView(rowView, ViewIds.alrafen_ask, 33);
      priceView = (FixedColumnTextView)findColumnView(rowView, ViewIds.alrafen_price, 34);
      background = new CornerBorderDrawable( context);
      priceView.setBackgroundDrawable(background);
      // Theme fallbacks are read once per holder and used when the model does not supply its own
      // color.
      textColor = BaseUIUtil.getThemeColor(context, AttrIds.priceTextColor);
      backgroundColor = BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground);
    }

    @Override 
    public void bindRow(final BaseRow row)
    {
      // Rows must be OrderPanel instances; any other BaseRow fails the cast.
      OrderPanel model = (OrderPanel)row;

      bidCell.setSizeInfo(model.getBuyColumn());
      askCell.setSizeInfo(model.getSellColumn());
      priceView.setText(model.getLabel());
      // A model text color of 0xFF000000 counts as having no color of its own, so the theme price
      // color is used instead.
      int priceViewTextColor = model.getTextColor() == 0xFF000000 ? textColor : model.getTextColor();
      priceView.setTextColor(priceViewTextColor);
      // in dark mode a row without its own text color is tinted by the side that has size
      int fillColor = ThemeUtils.isDarkMode(getContext())
          ? (
              model.getBackgroundColor()== -1
              ? backgroundColor
              : (
                  (model.getTextColor() == 0xFF000000
                   ? (
                       model.getBuyColumn().getDisplayName().length() > 0
                       ? AndroidResources.getColor(ColorIds.bid_highlight)
                       : (
                           model.getSellColumn().getDisplayName().length() > 0
                           ? AndroidResources.getColor(ColorIds.ask_highlight)
                           : model.getBackgroundColor())
                      )
                   : model.getBackgroundColor())
                 )
            )
          : model.getBackgroundColor();
      // Light mode always uses the model background. In dark mode a background of -1 gives the
      // window background; otherwise the buy column wins over the sell column when both have a
      // display name.
      background.setFillColor(fillColor);
    }

    public final View findColumnView(View rowView, int id, int widthPercentage) 
    {
      FixedColumnTextView v = (FixedColumnTextView)rowView.findViewById(id);
      // Re-applies the view's current text size and sets its width share; the measurable parent is
      // linked only when the row view is one.
      v.textSize(v.getTextSize());
      v.fieldWidthPercentage(widthPercentage);
      if (rowView instanceof MeasurableParent)
        v.mesurableParent( (MeasurableParent)rowView);
      return v;
    }
  }

  @Override public ColumnHolder createHolder(View rowView) {
    return new BidAskViewHolder(rowView);
  }
}
