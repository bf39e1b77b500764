/*
 * Constant holder that gathers resource ids for layouts, plus one array, in a single class. Most
 * values come from the generated R class and so follow the build. LAYOUT is a literal number that
 * does not change when resources are regenerated.
 */
package app.ids;

import atws.app.R;

public final class LayoutIds
{
  public static final int LAYOUT = 2130903041;
  public static final int BOTTOM_SHEET_ALERT_DIALOG = R.layout.bottom_sheet_alert_dialog;
  public static final int LAYOUT_ID_ORDER_TYPE_DROPDOWN_ITEM = R.layout.layout_id_order_type_dropdown_item;
  public static final int LAYOUT_ID_ORDER_TYPE_DROPDOWN_ROW = R.layout.layout_id_order_type_dropdown_row;
  public static final int LAYOUT_ID_ORDER_TYPE_DROPDOWN_ROW_SWITCH = R.layout.layout_id_order_type_dropdown_row_switch;
  public static final int POSITION_CELL = R.layout.position_cell;
  public static final int accountMenuTooltip = R.layout.account_menu_tooltip;
  /**
   * Refers to an array resource rather than a layout, even though it sits among the layout ids.
   */
  public static final int book_trader_font_sizes = R.array.book_trader_font_sizes;
  public static final int interactive_advisors_dialog = R.layout.interactive_advisors_dialog;
  public static final int presetErrorTooltip = R.layout.preset_error_tooltip;
  public static final int snapshot_dialog = R.layout.snapshot_dialog;
  public static final int tappableColumnTooltip = R.layout.tappable_column_tooltip;
  public static final int textTooltip = R.layout.text_tooltip;
  public static final int tooltipBubble = R.layout.tooltip_bubble;
  public static final int userApplStateActionButton = R.layout.user_appl_state_action_button;
  public static final int userApplStateBottomSheet = R.layout.user_appl_state_bottom_sheet;
  public static final int userApplStateHeader = R.layout.user_appl_state_header;
  public static final int userApplStatePendingTasksHeader = R.layout.user_appl_state_pending_tasks_header;
  public static final int userApplStatePendingTasksHeaderAlt = R.layout.user_appl_state_pending_tasks_header_alt;
}
