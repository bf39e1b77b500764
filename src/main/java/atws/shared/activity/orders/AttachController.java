/*
 * Decides whether a bracket-style attachment (profit taker and/or stop loss) can be offered for an
 * order and turns the control read-only accordingly. Attach choices are bit flags (PROFIT_TAKER 1,
 * STOP_LOSS 2) collected into an int. A static ATTACH_FLAGS mask is shared by every controller and
 * by toggleFlag. When an external value arrives, computeSupported derives the mask from the order
 * rules or the edited order. onCreate then applies the stored result to the view.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.contract3.SecType;

import java.util.List;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

public class AttachController<T> extends ViewParamControl<T> {

  public AttachController(View view, Activity orderActivity, OrderDropDown<OrderType> rulesProvider) {
    this(view, orderActivity, OrderParamBase.ValueListener.NO_OP, rulesProvider);
  }

  public AttachController(View view, Activity orderActivity, OrderParamBase.ValueListener listener, OrderDropDown<OrderType> rulesProvider) {
    super(view, orderActivity, listener);
    m_rulesProvider = rulesProvider;
  }

  public enum AttachOrderType {
    PROFIT_TAKER(1),
    STOP_LOSS(2);

    AttachOrderType(int flag) {
      m_flag = flag;
    }

    public final int m_flag;

    /**
     * Tests one bit: with flags 3 both types pass, with flags 2 only STOP_LOSS does.
     */
    public boolean isSupported(int flags) {
      return (flags & m_flag) > 0;
    }
  }

  public final OrderDropDown<OrderType> m_rulesProvider;

  /**
   * Static, so every controller instance and toggleFlag read and write the same mask.
   */
  public static int ATTACH_FLAGS = 0;

  public boolean hasFlags(int flags) {
    return flags > 0;
  }


  /**
   * XOR flips one bit and reports its new state, e.g. 0 toggled by STOP_LOSS becomes 2 (true),
   * toggled again becomes 0 (false).
   */
  public static boolean toggleFlag(AttachOrderType attachOrderType) {
    ATTACH_FLAGS ^= attachOrderType.m_flag;
    return attachOrderType.isSupported(ATTACH_FLAGS);
  }

  @Override
  public void onExternalValue(Object readExternalValue) {
    m_attachSupported = computeSupported((Order) readExternalValue);
    onCreate();
  }

  public boolean getAttachSupported() {
    return m_attachSupported;
  }

  /**
   * Rejects muni records, missing rules and rules with a valid increment. An edited row merges the
   * shared mask with the order's own flags, so order must be non-null then. Otherwise the bits
   * come from the rules' order types, e.g. limit plus stop gives 1|2 = 3, which is supported.
   */
  public final boolean computeSupported(Order order) {
    if (SecType.isMuni(m_rulesProvider.getRecord3())) {
      return false;
    }
    OrderRulesResponse rules = getOrderRules();
    if (rules == null) {
      return false;
    }
    if (rules.hasValidIncrement()) {
      return false;
    }
    int autoAttachFlags = 0;
    if (isModified()) {
      Integer flags = order.getAttachFlags();
      autoAttachFlags = flags != null ? ATTACH_FLAGS | flags.intValue() : ATTACH_FLAGS;
    } else {
      List<OrderType> supportedTypes = rules.parseOrderTypes(true);
      for (OrderType orderType : supportedTypes) {
        if (orderType.getToken() == OrderTypeToken.limitToken) {
          autoAttachFlags |= AttachOrderType.PROFIT_TAKER.m_flag;
        } else if (orderType.getToken() == OrderTypeToken.stopToken) {
          autoAttachFlags |= AttachOrderType.STOP_LOSS.m_flag;
        }
      }
    }
    return hasFlags(autoAttachFlags);
  }

  @Override
  public void onCreate() {
    boolean attachSupported = getAttachSupported();
    // Read-only is applied only while attach is supported and the row is not display-only.
    setReadOnly(attachSupported && !isDisplayOnly());
  }

  public boolean m_attachSupported;

}
