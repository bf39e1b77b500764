/*
 * Lists the attach choices offered for an order and finds one from either its stable key or its
 * localized label. Each label is resolved from Android resources once, when the enum is
 * initialised. get returns null for empty text or for text that matches no key or label.
 */
package atws.shared.activity.orders;

import app.resources.AndroidResources;

import app.ids.StringIds;

import utils.CommonUtils2;

public enum AttachOrderType {
  NONE("none", StringIds.attach_none),
  PROFIT_TAKER("profit_taker", StringIds.attach_profit_taker),
  STOP_LOSS("stop_loss", StringIds.attach_stop_loss),
  BRACKET("bracket", StringIds.attach_bracket);

  private String m_key;
  private String m_string;

  private AttachOrderType(String key, int stringId) {
    m_key = key;
    m_string = AndroidResources.getString(stringId);
  }

  public static AttachOrderType get(String value) {
    if(CommonUtils2.isEmptyText(value)) {
      return null;
    }
    for (AttachOrderType attachOrderType : values()) {
      // A match on either the key or the displayed label counts, so stored keys and user-visible
      // text both resolve.
      if (attachOrderType.key().equals(value) || attachOrderType.string().equals(value)) {
        return attachOrderType;
      }
    }
    return null;
  }

  public String key() {
    return m_key;
  }

  public String string() {
    return m_string;
  }
}
