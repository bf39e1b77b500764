/*
 * Names the special rows of the order drop-downs, each pairing a fixed id with the label its row
 * displays. Labels come from order type tokens, time-in-force values and the decision maker
 * placeholder. getByDisplayName maps a row's label back to its type and falls back to NORMAL when
 * no label matches.
 */
package atws.shared.activity.orders;

import utils.CommonUtils2;

import orders.OrderTypeToken;
import orders.TimeInForce;

enum DropDownRowType {
  NORMAL(0, ""),
  IBOT_KEY(1, OrderTypeToken.ibotToken.getLabel()),
  TIF_ORTH(2, TimeInForce.ORTH.getLabel()),
  EDIT_PRESET(3, OrderTypeToken.editPresetToken.getLabel()),
  DECISION_MAKER(4, DecisionMakerParamControl.PLACEHOLDER.getName()),
  MIDPRICE(5, OrderTypeToken.midPriceToken.getLabel()),
  TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getLabel()),
  ORDER_TYPE_IBALGO(7, OrderTypeToken.basicAlgoSwitchToken.getLabel());
  private final int m_id;
  private final String m_displayString;

  DropDownRowType(int id, String displayString) {
    m_id = id;
    m_displayString = displayString;
  }

  /**
   * Labels are compared with CommonUtils2.equalStrings in declaration order; the first match wins,
   * and an unmatched label yields NORMAL.
   */
  public static DropDownRowType getByDisplayName(String displayString) {
    DropDownRowType[] values = DropDownRowType.values();
    for (DropDownRowType value : values) {
      if (CommonUtils2.equalStrings(value.displayString(), displayString)) {
        return value;
      }
    }
    return DropDownRowType.NORMAL;
  }

  public String displayString() {
    return m_displayString;
  }

  public int id() {
    return m_id;
  }
}
