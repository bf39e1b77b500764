/*
 * Wires a column-info icon to a tooltip depending on whether a screen reader is running. Without
 * one, each tap builds a tappable column-info tooltip anchored to the icon and keeps it in the
 * tooltip field; with one, the last kept tooltip is cancelled and the tap handler is removed.
 */
package app.partitions;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import atws.activity.base.BaseActivity;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.AccessibilityUtils;

public class ColumnInfoTooltipHelper {
   /**
    * Last tooltip shown by a tap; null until the first tap.
    */
   public Tooltip tooltip;

   private void showTooltip(BaseActivity activity, ImageView anchor, View clicked) {
      Tooltip created = TooltipFactory.getInstance().create(activity, TooltipType.TAPPABLE_COLUMN_INFO, Gravity.TOP | Gravity.END);
      activity.showTooltip(created, anchor);
      this.tooltip = created;
   }

   public void toggleTooltip(final ImageView view, final BaseActivity activity) {
      if (!AccessibilityUtils.isScreenReaderActive(activity)) {
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               showTooltip(activity, view, clicked);
            }
         });
      } else {
         Tooltip current = this.tooltip;
         if (current != null) {
            current.cancel();
         }

         view.setOnClickListener((View.OnClickListener)null);
      }
   }
}
