package app.ids;

import atws.app.R;

// Style and theme resource ids.
public final class StyleRes
{
  public static final int bottom_dialog_animation = R.style.bottom_dialog_animation;
  public static final int chart_settings_dark = R.style.chart_settings_dark;
  public static final int chart_settings_light = R.style.chart_settings_light;
  public static final int DIALOG_DARK = R.style.dialog_dark;
  public static final int dialog_dark = R.style.dialog_dark;
  public static final int DIALOG_LIGHT = R.style.dialog_light;
  public static final int dialog_light = R.style.dialog_light;
  public static final int DIALOG_THEME = R.style.dialog_theme;
  public static final int font_overlay_global_trader = R.style.font_overlay_global_trader;
  public static final int font_overlay_hsbc = R.style.font_overlay_hsbc;
  public static final int font_overlay_impact = R.style.font_overlay_impact;
  public static final int impactBottomSheetTheme = R.style.impactBottomSheetTheme;
  public static final int inverse_ticks_overlay = R.style.inverse_ticks_overlay;
  public static final int theme_dark = R.style.theme_dark;
  public static final int theme_dark_inverse = R.style.theme_dark_inverse;
  public static final int theme_global_trader_dark = R.style.theme_global_trader_dark;
  public static final int theme_global_trader_dark_contrast = R.style.theme_global_trader_dark_contrast;
  public static final int theme_global_trader_light = R.style.theme_global_trader_light;
  public static final int theme_global_trader_light_contrast = R.style.theme_global_trader_light_contrast;
  public static final int theme_hsbc = R.style.theme_hsbc;
  public static final int theme_hsbc_contrast = R.style.theme_hsbc_contrast;
  public static final int theme_impact_dark = R.style.theme_impact_dark;
  public static final int theme_impact_dark_contrast = R.style.theme_impact_dark_contrast;
  public static final int theme_impact_light = R.style.theme_impact_light;
  public static final int theme_impact_light_contrast = R.style.theme_impact_light_contrast;
  public static final int theme_light = R.style.theme_light;
  public static final int theme_light_inverse = R.style.theme_light_inverse;
}
