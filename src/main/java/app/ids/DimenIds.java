package app.ids;

import atws.app.R;

// Dimension resource ids.
public final class DimenIds
{
  public static final int column_width = R.dimen.column_width;
  public static final int columnPadding = R.dimen.columnPadding;
  public static final int hotNewsTooltipWidth = R.dimen.hotNewsTooltipWidth;
  public static final int order_type_title_width = R.dimen.order_type_title_width;
  public static final int tooltipArrowSize = R.dimen.tooltipArrowSize;
  public static final int tooltipElevation = R.dimen.tooltipElevation;
  public static final int touch_padding = R.dimen.touch_padding;
}
