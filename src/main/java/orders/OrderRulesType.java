package orders;

/**
 * Why order rules were requested: the first load of the order entry, or a later change that needs
 * rules again (side, order type, price cap, an attached order, ...).
 */
public enum OrderRulesType {
  INITIAL,
  INITIAL_LIMIT,
  ON_RESUME,
  SIDE_CHANGE,
  ORDER_TYPE_CHANGE,
  PRICE_CAP_CHANGE,
  PRICE_CAP_CHANGE_AND_SAVE,
  ATTACH_PROFIT_TAKER,
  ATTACH_STOP_LOSS,
  ATTACH_BRACKET;

  /** Rules that (re)load the whole order entry. */
  public static boolean initial(OrderRulesType type) {
    return type == INITIAL || type == INITIAL_LIMIT || type == ON_RESUME;
  }

  /** Rules for an order attached to the main one. */
  public static boolean attached(OrderRulesType type) {
    return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS || type == ATTACH_BRACKET;
  }

  public static boolean priceCapChange(OrderRulesType type) {
    return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
  }

  /** Rules requested on top of loaded ones, after the user changed the order. */
  public static boolean secondary(OrderRulesType type) {
    return type != null && !initial(type);
  }
}
