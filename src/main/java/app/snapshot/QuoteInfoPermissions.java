/*
 * Parses a JSON description of quote info rows into PermissionItem objects keyed by id, and keeps
 * one shared instance. initialize builds it from the "row_types" array and logs, rather than
 * throws, on any failure. The row that carries a tradable badge becomes the default used by
 * getDefaultText. The section tests look an id up and compare its section string.
 */
package app.snapshot;

import android.content.Context;
import android.graphics.drawable.Drawable;

import atws.shared.columnchooser.ColorRuleRegistry;
import atws.shared.util.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class QuoteInfoPermissions {

  /**
   * Set only by a successful initialize. Until then getInstance returns null, and a failed call
   * leaves any earlier instance in place.
   */
  public static QuoteInfoPermissions instance;

  public final Map<String, PermissionItem> permissions = new HashMap<>();

  public static QuoteInfoPermissions getInstance() {
    return instance;
  }

  public static void initialize(String json) {
    try {
      QuoteInfoPermissions.instance = new QuoteInfoPermissions(json);
    } catch (Throwable e) {
      CommonUtils2.logErrorWithCause("QuoteInfoPermissionDescriptor.initialize failed", e);
    }
  }

  public QuoteInfoPermissions(String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    JSONArray rows = root.getJSONArray("row_types");

    for (int i = 0; i < rows.length(); i++) {
      JSONObject e = rows.getJSONObject(i);
      PermissionItem item = new PermissionItem(e);
      if (item.hasTradableBadge()) {
        // When several rows carry a badge, the last one in the array wins.
        defaultPermission = item;
      }
      // A duplicate id replaces the earlier item in the map.
      permissions.put(item.getId(), item);
    }
  }

  /**
   * Stays null when no row has a tradable badge, and getDefaultText requires it to be set.
   */
  public PermissionItem defaultPermission;

  public PermissionItem getPermission(String id) {
    return permissions.get(id);    
  }

  public String getDefaultText(boolean isOn) {
    return defaultPermission.getTradableText(isOn);
  }

  /**
   * An unknown id gives null, so each of the section tests below returns false for it.
   */
  public final String getSection(String id) {
    PermissionItem item = getPermission(id);
    return item != null ? item.getSection() : null;
  }

  public boolean isTradingPermissions(String id) {
    return "trading_permissions".equals(getSection(id));
  }

  public boolean isMarketData(String id) {
    return "market_data".equals(getSection(id));
  }

  public boolean isBelreLia(String id) {
    return "contract_clarification".equals(getSection(id));
  }

  public boolean isMarginInfo(String id) {
    return "margin_info".equals(getSection(id));
  }

  public boolean isShortAvailability(String id) {
    return "short_availability".equals(getSection(id));
  }

  public static class PermissionItem {

    public final String id;
    public final String section;
    public final TradableBadge tradableBadge;
    public final String icon;
    public final String iconLight;
    public final String iconDark;
    public final String topLine;
    public final String secondLine;
    public final String faqTag;
    public final boolean upgradeAvailable;
    public final String clarificationType;
    public final boolean checkmark;
    public final boolean hideFromBar;

    /**
     * id and section are required: getString throws when either is absent, which aborts the whole
     * parse. The other keys fall back to null or false.
     */
    public PermissionItem(JSONObject json) throws JSONException {
      id = json.getString("id");
      section = json.getString("section");

      JSONObject oiJson = json.optJSONObject("tradable_badge");
      tradableBadge = oiJson != null ? new TradableBadge(oiJson) : null;

      icon = json.optString("icon", null);
      iconLight = json.optString("icon_light", null);
      iconDark = json.optString("icon_dark", null);
      topLine = json.optString("top_line", null);
      secondLine = json.optString("second_line", null);
      faqTag = json.optString("faq_tag", null);
      upgradeAvailable = json.optBoolean("upgrade_available", false);
      clarificationType = json.optString("clarification_type", null);
      checkmark = json.optBoolean("checkmark", false);
      hideFromBar = json.optBoolean("hide_from_bar", false);
    }

    public String getId() {
      return id;
    }

    public String getSecondLine() {
      return secondLine;
    }

    public String getTopLine() {
      return topLine;
    }

    public String getSection() {
      return section;
    }

    public boolean isUpgradeAvailable() {
      return upgradeAvailable;
    }

    public String getClarificationType() {
      return clarificationType;
    }

    public boolean hasCheckmark() {
      return checkmark;
    }

    public String getFaqTag() {
      return faqTag;
    }

    public String getTradableText(boolean isOn) {
      // Returns null when the item has no badge.
      return tradableBadge == null ? null : tradableBadge.getText(isOn);
    }

    public Drawable getIcon(Context context) {
      return ColorRuleRegistry.INSTANCE.resolveDrawable(context, resolveIconName(context));
    }

    public boolean hasTradableBadge() {
      return this.tradableBadge != null;
    }

    public boolean isHiddenFromBar() {
      return hideFromBar;
    }

    public String resolveIconName(Context context) {
      // A theme-independent icon wins. Otherwise dark mode picks iconDark and light mode picks
      // iconLight; for example, with icon absent and dark mode on, the result is iconDark.
      return icon != null ? icon : (ThemeUtils.isDarkMode(context) ? iconDark : iconLight);
    }
  }

  public static class TradableBadge {

    public final String onText;
    public final String offText;

    /**
     * Both the "1" and "0" keys are required, and a missing one throws and aborts the parse.
     */
    public TradableBadge(JSONObject json) throws JSONException {
      onText = json.getString("1");
      offText = json.getString("0");
    }

    public String getText(boolean isOn) {
      return isOn ? onText : offText;
    }
  }
}
