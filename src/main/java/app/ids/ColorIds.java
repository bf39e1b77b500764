package app.ids;

import atws.app.R;

// Color resource ids.
public final class ColorIds
{
  public static final int active_background = R.color.active_background;
  public static final int ask_highlight = R.color.ask_highlight;
  public static final int askColor = R.color.askColor;
  public static final int bid_highlight = R.color.bid_highlight;
  public static final int bidColor = R.color.bidColor;
  public static final int chevron = R.color.chevron;
  public static final int chevron_tint = R.color.chevron_tint;
  public static final int close_icon = R.color.close_icon;
  public static final int COLOR_NORMAL = R.color.color_normal;
  public static final int COLOR_SELECTED = R.color.color_selected;
  public static final int default_background = R.color.default_background;
  public static final int DEFAULT_LABEL = R.color.default_label;
  public static final int defaultBackground = R.color.defaultBackground;
  public static final int defaultTextColor = R.color.defaultTextColor;
  public static final int ellipsis_foreground = R.color.ellipsis_foreground;
  public static final int external_notification_mark = R.color.external_notification_mark;
  public static final int external_notification_mark_background = R.color.external_notification_mark_background;
  public static final int fallback_color = R.color.fallback_color;
  public static final int hamburger_badge = R.color.hamburger_badge;
  public static final int HIGHLIGHT = R.color.highlight;
  public static final int horizontal_divider_line = R.color.horizontal_divider_line;
  public static final int horizontal_divider_text = R.color.horizontal_divider_text;
  public static final int I = R.color.ripple_highlight;
  public static final int login_panel_color = R.color.login_panel_color;
  public static final int new_button_disabled_fill = R.color.new_button_disabled_fill;
  public static final int new_button_disabled_text = R.color.new_button_disabled_text;
  public static final int new_button_fill = R.color.new_button_fill;
  public static final int new_button_text = R.color.new_button_text;
  public static final int notification_red = R.color.notification_red;
  public static final int overlayFillColor = R.color.overlayFillColor;
  public static final int overlayStrokeColor = R.color.overlayStrokeColor;
  public static final int overlayTextColor = R.color.overlayTextColor;
  public static final int presetErrorTooltipColor = R.color.presetErrorTooltipColor;
  public static final int side_label_text = R.color.side_label_text;
  public static final int sliderHandle = R.color.sliderHandle;
  public static final int sliderPressed = R.color.sliderPressed;
  public static final int sliderStartBackground = R.color.sliderStartBackground;
  public static final int sliderText = R.color.sliderText;
  public static final int status_realtime = R.color.status_realtime;
  public static final int titleBackground = R.color.titleBackground;
  public static final int tooltip_background = R.color.tooltip_background;
  public static final int wheel_shadow_inner = R.color.wheel_shadow_inner;
  public static final int wheel_shadow_outer = R.color.wheel_shadow_outer;
}
