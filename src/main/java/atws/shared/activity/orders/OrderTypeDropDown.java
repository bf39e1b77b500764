/*
 * A drop-down of OrderType items built on OrderDropDown. It sorts items with compareTypes, parses
 * and formats them by token code or label, and maps an incoming Order onto one of its items by
 * strategy id. Order rules drive two extra adapter rows: the BASIC_ALGO_ITEM row, kept only with
 * compatible rules on an unlocked field, and the EDIT_PRESET_ITEM row. OrderTypeAdapter draws the
 * edit-preset, ibot, mid-price and ibalgo rows with their own layouts and forwards their clicks to
 * the item callback. The mode it holds is written by updateOrderTypes and read by
 * applyInitialItem.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.Order;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

public class OrderTypeDropDown extends OrderDropDown<OrderType> {
  /**
   * Marker items built from special token codes; ArrayAdapter's remove and getPosition find them
   * through OrderType.equals.
   */
  public static final OrderType EDIT_PRESET_ITEM = new OrderType(OrderTypeToken.editPresetToken.getCode());
  public static final OrderType BASIC_ALGO_ITEM = new OrderType(OrderTypeToken.basicAlgoSwitchToken.getCode());
  public static final OrderType IBOT_ITEM = new OrderType(OrderTypeToken.ibotToken.getCode());
  public static final Comparator<OrderType> COMPARATOR = OrderTypeDropDown::compareTypes;
  public static final String EDIT_PRESET_LABEL = AndroidResources.getString(StringIds.R5);
  public static final String EDIT_PRESET_LABEL_FORMAT = AndroidResources.getString(StringIds.S5);

  public View helpView;

  public ImageView iconView;

  /** The "learn more" link of the order type row; no layout of the code names its view yet. */
  public View learnMoreView;

  public OrderTypeDropDown(OrderEntryView orderView, ArrayList<OrderType> typesForDrop, View orderRoot,
      int labelViewId, int valueViewId, int buttonId, OrderParamBase.ValueListener callback) {
    super(orderView, typesForDrop, orderRoot, labelViewId, valueViewId, buttonId, callback);
  }

  public OrderTypeDropDown(OrderEntryView orderView, ArrayList<OrderType> typesForDrop, View orderRoot,
      OrderParamBase.ValueListener callback) {
    this(orderView, typesForDrop, orderRoot, ViewIds.Z0, ViewIds.O1, ViewIds.c1, callback);
  }

  public static boolean matchesStrategy(String id, OrderType orderType) {
    // True when the type's token code equals the given id string; a null type fails.
    return CommonUtils2.equalStrings(orderType.getToken().getCode(), id);
  }

  /**
   * Compares two {@link OrderType} instances. Method is used to sort order types in drop-down.
   * A null type is considered "less" than any other.
   * <p/>
   * The result is the comparison of the token codes, then of the cash quantity, display size,
   * outside flag and all-or-none flags of both types, each used only when the previous are equal.
   *
   * @param o1 One of types to compare.
   * @param o2 One of types to compare
   * @return Comparison result
   */
  public static int compareTypes(OrderType o1, OrderType o2) {
    // Two nulls are equal; a null first argument otherwise returns -1.
    if (o1 == null) {
      return o2 == null ? 0 : -1;
    }
    if (o2 == null) {
      return 1;
    }
    // Compares the codes first, then each of the four flags in turn while all before are equal.
    int result = o1.getToken().getCode().compareTo(o2.getToken().getCode());
    if (result == 0) {
      result = Boolean.compare(o1.hasCashQuantity(), o2.hasCashQuantity());
    }
    if (result == 0) {
      result = Boolean.compare(o1.hasDisplaySize(), o2.hasDisplaySize());
    }
    if (result == 0) {
      result = Boolean.compare(o1.hasOutsideFlag(), o2.hasOutsideFlag());
    }
    if (result == 0) {
      result = Boolean.compare(o1.hasAllOrNone(), o2.hasAllOrNone());
    }
    return result;
  }

  public final OrderType matchInItems(OrderType item) {
    return findMatching(item, getItemList());
  }

  /**
   * Returns the list's own equal instance, so the selection is the object the adapter holds. When
   * item is null, the list is empty or no equal item exists, item itself is returned.
   */
  public static OrderType findMatching(OrderType item, List<OrderType> dropDownItems) {
    int index = item == null || utils.CommonUtils2.isEmptyCollection(dropDownItems) ? -1 : dropDownItems.indexOf(item);
    return index >= 0 ? dropDownItems.get(index) : item;
  }

  /**
   * The value must be an Order. If it resolves to an OrderType, that type is swapped for the
   * matching item. An OrderTypeToken becomes a new type of its code, or null for the none token,
   * before matching. Anything else is parsed from its string, and a type for which
   * OrderType.isDefault holds becomes null; the title view then shows the raw string, or empty
   * text when there was none.
   */
  @Override
  public void onExternalValue(Object value) {
    Object parsedValue = resolveOrderType((Order) value);
    if (parsedValue instanceof OrderType) {
      OrderType matchValue = matchInItems((OrderType) parsedValue);
      setValue(matchValue);
    } else if (parsedValue instanceof OrderTypeToken) {
      parsedValue = !OrderTypeToken.isNoneToken((OrderTypeToken) parsedValue)
          ? new OrderType(((OrderTypeToken) parsedValue).getCode())
          : null;
      setValue(matchInItems(((OrderType) parsedValue)));
    } else {
      OrderType parsedType;
      if (parsedValue != null && !CommonUtils2.isEmptyText(parsedValue.toString())) {
        parsedType = parseValue(parsedValue.toString());
      } else {
        parsedType = null;
      }
      OrderType matchedType = OrderType.isDefault(parsedType) ? null : parsedType;
      setValue(matchedType);
      if (matchedType == null) {
        getTitleView().setText(parsedValue == null ? "" : parsedValue.toString());
      }
    }
  }

  /**
   * The first item whose token code equals the strategy id is returned. With no id, or no match
   * after the miss is logged, the result comes from fallbackOrderType, which returns null here.
   */
  public final Object resolveOrderType(Order order) {
    String strategyID = order.getStrategyId();
    if (CommonUtils2.isEmptyText(strategyID)) {
      return fallbackOrderType(order);
    }
    List list = utils.ListFilter
        .filter(getItemList(), item -> matchesStrategy(strategyID, item));
    if (!utils.CommonUtils2.isEmptyCollection(list)) {
      return list.get(0);
    }
    utils.CommonUtils2.logErrorMessage("OrderTypeDropDown.getOrderTypeFromAbstractDataInt failed to find Strategy with ID=" + strategyID);
    return fallbackOrderType(order);
  }

  public Object fallbackOrderType(Order order) {
    return null;
  }

  public boolean isMidPriceSelected() {
    // readValue falls back to the stored value, so a type that was set but not yet selected counts
    // too.
    return readValue() != null && CommonUtils2.equalObjects(readValue().getToken(), OrderTypeToken.midPriceToken);
  }

  public void onTypeSelected(OrderType type) {
  }

  public boolean isIbAlgoEnabled() {
    return false;
  }

  @Override
  public void onItemReplaced(OrderType prevValue, OrderType newValue) {
    // onItemChanged, and through it onTypeSelected, runs only when the type really differs.
    if (!CommonUtils2.equalObjects(prevValue, newValue)) {
      onItemChanged(prevValue, newValue);
    }
  }

  @Override
  public void onItemChanged(OrderType prevValue, OrderType newValue) {
    super.onItemChanged(prevValue, newValue);
    onTypeSelected(newValue);
  }

  public void onHelpClicked(OrderType value) {
    showHelp();
  }

  /**
   * Shows the help of the order types; the plain drop-down has no such help.
   */
  public void showHelp() {
  }

  /**
   * Opens the help of a newly chosen order type the first time it is chosen; the plain drop-down
   * has no such help.
   */
  public void showHelpIfFirstTime(OrderType orderType) {
  }

  @Override
  public void openIbAlgoHelp() {
    onHelpClicked(readValue());
  }

  /**
   * With no rules, a locked field or incompatible rules, the basic-algo row is removed and the
   * stored mode is left unchanged. Otherwise the row is added once. ArrayAdapter.add appends, so
   * an existing ibot row is taken out and put back to keep it after the new row: A, B, ibot
   * becomes A, B, basic-algo, ibot. The cast needs the adapter from createAdapter.
   */
  public final void updateOrderTypes(OrderRulesResponse rules, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
    ArrayAdapter<OrderType> adapter = getItemAdapter();
    if (rules == null || isLocked() || !rules.isCompatible()) {
      adapter.remove(BASIC_ALGO_ITEM);
      return;
    }
    if (adapter.getPosition(BASIC_ALGO_ITEM) < 0) {
      int ibotIdx = adapter.getPosition(IBOT_ITEM);
      if (ibotIdx >= 0) {
        adapter.remove(IBOT_ITEM);
      }
      adapter.add(BASIC_ALGO_ITEM);
      if (ibotIdx >= 0) {
        adapter.add(IBOT_ITEM);
      }
    }
    ((OrderTypeAdapter) adapter).mode = mode;
  }

  public void applyInitialItem() {
    // The ibot item is preselected only when isIbAlgoEnabled() is true, which is never the case in
    // this class, and the adapter is in basic mode; otherwise the selection is cleared.
    if (isIbAlgoEnabled() && ((OrderTypeAdapter) getItemAdapter()).mode.basic()) {
      setInitialItem(IBOT_ITEM);
    } else {
      clearSelection();
    }
  }

  public void updateFromRules(OrderRulesResponse rules, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode, boolean reset) {
    // Items are updated first, then the edit-preset row, and the state is refreshed last so it
    // sees both.
    updateOrderTypes(rules, mode);
    updateEditPresetItem(reset);
    refreshState();
  }

  public void setIconVisible(boolean visible) {
    BaseUIUtil.setVisible(iconView, visible);
  }

  public void setHelpVisible(boolean visible) {
    BaseUIUtil.setVisible(helpView, visible);
  }

  public void setLearnMoreVisible(boolean visible) {
    BaseUIUtil.setVisible(learnMoreView, visible);
  }

  /** Whether the order entry can add an extra order; the plain drop-down cannot. */
  public boolean isExtraOrderSupported() {
    return false;
  }

  public final void updateEditPresetItem(boolean reset) {
    OrderRulesResponse orderRules = getOrderRules();
    OrderPresets incrementRule = orderRules != null ? orderRules.getIncrementRule() : null;
    // Shown only when reset is false and the increment rule exists, reports invalid fields and has
    // isPnsOnly true.
    boolean visible = !reset && incrementRule != null && !incrementRule.getInvalidFields().isEmpty() && incrementRule.isPnsOnly();

    ArrayAdapter<OrderType> adapter = getItemAdapter();
    // Removing before adding keeps a single edit-preset row, always at the end of the list;
    // refreshItems then lets the drop-down controller redraw.
    adapter.remove(EDIT_PRESET_ITEM);
    if (visible) {
      getItemAdapter().add(EDIT_PRESET_ITEM);
    }

    getDropDownController().refreshItems();
  }

  public void bindHelpClick(boolean rtl) {
    // The dialogs' help listener is bound only when rtl is true; it opens help for the current
    // type.
    if (rtl) {
      getDialogs().setOnHelpClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onHelpClicked(readValue());
        }
      });
    }
  }

  @Override
  public int getRowId() {

    return ViewIds.Ya;
  }

  @Override
  public void onBind() {
    super.onBind();
    // After the parent binds, the help and icon views are looked up in the container and either
    // may be absent; learnMoreView is never assigned in this class.
    helpView = getContainer().findViewById(ViewIds.Hc);
    if (helpView != null) {
      helpView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onHelpClicked(readValue());
        }
      });
    }
    iconView = (ImageView) getContainer().findViewById(ViewIds.W6);
  }

  @Override
  public ItemAdapterCallback.DropDownAdapterBase<OrderType> createAdapter(Activity activity, List<OrderType> items, ItemAdapterCallback<OrderType> callback) {
    return new OrderTypeAdapter(activity, LayoutIds2.J1, items, callback);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // A locked field holding an ibalgo type stays enabled even when asked to disable, because &&
    // binds tighter: enabled || (locked && ibalgo).
    super.setEnabled(enabled || isLocked() && isIbAlgoSelected());
  }

  @Override
  public  String getPresetName() {
    OrderPresets incrementRule = getOrderRules()!=null ? getOrderRules().getIncrementRule():null;
    return incrementRule!=null? incrementRule.getPresetName(): "";
  }

  @Override
  public Comparator<OrderType> getComparator() {
    return COMPARATOR;
  }

  @Override
  public void updateItems(List<OrderType> list) {
    OrderType value = readValue();
    // When the current type's token is no longer available and the new list lacks it, the type is
    // appended to the passed list in place, so the current selection survives the update.
    if (value != null && !value.getToken().isAvailable() && list != null && !list.contains(value)) {
      list.add(value);
    }
    super.updateItems(list);
  }

  @Override
  public boolean containsItem(OrderType item) {
    for (OrderType orderType : getItemList()) {
      // Matches by token identity only, so types that differ just in their flags count as
      // contained; item must be non-null.
      if (orderType.getToken() == item.getToken()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public OrderType createItem(String mapKey) {
    return new OrderType(mapKey);
  }

  @Override
  public OrderType parseValue(String text) {
    // Matches on token code or label and returns the first hit; no match yields a new none-token
    // type, never null.
    for (OrderType type : getItemList()) {
      final OrderTypeToken token = type.getToken();
      if (CommonUtils2.equalStrings(token.getCode(), text) || CommonUtils2.equalStrings(token.getLabel(), text)) {
        return type;
      }
    }
    return new OrderType(OrderTypeToken.noneToken.getCode());
  }

  @Override
  public String formatValue(OrderType value) {
    return value != null ? value.getToken().getLabel() : "";
  }

  @Override
  public OrderType readValue() {
    OrderType selected = super.readValue();
    // When the parent reports no selection, the stored value is returned instead.
    return selected == null ? getValue() : selected;
  }

  public final boolean isIbAlgoSelected() {
    final OrderType selectedType = readValue();
    OrderTypeToken ot = selectedType != null ? selectedType.getToken() : null;
    return ot != null && ot.getTokenType().isIbAlgo();
  }

  /**
   * mode starts as BasicMode; ibAlgoWidth stays 0 until an ibalgo row has been drawn with its
   * layout.
   */
  public static class OrderTypeAdapter extends ItemAdapterCallback.DropDownAdapterBase<OrderType> {
    public BaseOrderEntryDataHolder.OrderTypeDropDownMode mode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
    public int ibAlgoWidth = 0;

    public OrderTypeAdapter(Context context, int resource, List<OrderType> items, ItemAdapterCallback<OrderType> callback) {
      super(context, resource, items, callback);
    }

    @Override
    public String getItemText(int position) {
      // The row type picks the label: the edit-preset format with the callback's preset name when
      // it has one, else the plain label; the first line of a string for the ibot row; two strings
      // joined by a space for the ibalgo row.
      final int tt = getItemViewType(position);
      if (tt == DropDownRowType.EDIT_PRESET.id()) {
        final String presetName = getItemCallback().getEditPresetName();
        return CommonUtils2.isNotEmpty(presetName) ? String.format(EDIT_PRESET_LABEL_FORMAT, presetName) : EDIT_PRESET_LABEL;
      } else if (tt == DropDownRowType.IBOT_KEY.id()) {
        return AndroidResources.getString(StringIds.gf).split("\n")[0];
      } else if (tt == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        return AndroidResources.getString(StringIds.K1) + " " + AndroidResources.getString(StringIds.O);
      } else {
        return super.getItemText(position);
      }
    }

    @Override
    public float measureItemWidth(TextPaint paint, int position) {
      float width = super.measureItemWidth(paint, position);
      // Before the ibalgo row is first drawn, its measured width gets twice the ResourceIds.H0
      // dimension added; afterwards the width computed in getView replaces the measurement.
      if (getItemViewType(position) == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        if (ibAlgoWidth != 0) {
          width = ibAlgoWidth;
        } else {
          width += 2 * AndroidResources.getDimension2(ResourceIds.H0);
        }
      }
      return width;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Each of the four special row types uses its own layout and reuses convertView when one is
      // given; every other type falls through to the parent's view.
      final int tt = getItemViewType(position);
      if (tt == DropDownRowType.IBOT_KEY.id()) {
        if (convertView == null) {
          convertView = getInflater().inflate(LayoutIds2.z1, parent, false);
        }
        convertView.findViewById(ViewIds.G3).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getItemCallback().onIbotKeyClick();
          }
        });
        return convertView;
      }
      if (tt == DropDownRowType.EDIT_PRESET.id()) {
        if (convertView == null) {
          convertView = getInflater().inflate(LayoutIds2.K1, parent, false);
        }
        final TextView title = (TextView) convertView.findViewById(ViewIds.kk);
        title.setText(getItemText(position));
        title.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getItemCallback().onEditPresetClick();
          }
        });
        return convertView;
      }
      if (tt == DropDownRowType.MIDPRICE.id()) {
        if (convertView == null) {
          convertView = getInflater().inflate(LayoutIds2.g1, parent, false);
          int cbPadding = AndroidResources.getDimensionPixels(ResourceIds.K0);
          convertView.findViewById(ViewIds.Od).setPadding(0, cbPadding, 0, cbPadding);
          convertView.setPaddingRelative(AndroidResources.getDimensionPixels(ResourceIds.j0), 0, 0, 0);
        }
        bindItemView(position, convertView, true);
        return convertView;
      }
      if (tt == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
        if (convertView == null) {
          convertView = getInflater().inflate(LayoutIds2.I1, parent, false);
        }
        RadioButton basicButton = (RadioButton) convertView.findViewById(ViewIds.vf);
        basicButton.setChecked(mode.basic());
        basicButton.setOnClickListener(this::selectBasicMode);
        RadioButton ibAlgoButton = (RadioButton) convertView.findViewById(ViewIds.uf);
        ibAlgoButton.setChecked(mode.ibAlgo());
        ibAlgoButton.setOnClickListener(this::selectIbAlgoMode);
        BaseUIUtil.setClickIfAllowed(convertView.findViewById(ViewIds.Hc), BaseUIUtil.clickPredicate, this::onHelpClick);
        LinearLayout layout = (LinearLayout) convertView.findViewById(ViewIds.zb);
        if (layout != null) {
          // Width is twice the wider radio label, plus the left and right paddings of both
          // buttons, plus six times the ResourceIds.k0 dimension, truncated to int at each step.
          // Example: labels of 60 and 80 px, paddings of 8 px each and k0 = 4 give 160 + 32 + 24 =
          // 216 px.
          float ibalgoTVWidth = Math.max(ibAlgoButton.getPaint().measureText(ibAlgoButton.getText().toString()),
              basicButton.getPaint().measureText(basicButton.getText().toString())) * 2;
          ibAlgoWidth = (int) (ibalgoTVWidth + ibAlgoButton.getPaddingLeft() + ibAlgoButton.getPaddingRight()
                                         + basicButton.getPaddingLeft() + basicButton.getPaddingRight());
          ibAlgoWidth = (int) (ibAlgoWidth + 3 * 2 * AndroidResources.getDimension2(ResourceIds.k0));
          layout.setLayoutParams(new LinearLayout.LayoutParams(ibAlgoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return convertView;
      }
      return super.getView(position, convertView, parent);
    }

    private void selectBasicMode(View view) {
      // The radio buttons only report the chosen mode to the item callback; the adapter's mode
      // field is not changed here.
      getItemCallback().onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
    }

    private void selectIbAlgoMode(View view) {
      getItemCallback().onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit);
    }

    private void onHelpClick(View view) {
      getItemCallback().onIbAlgoHelpClick();
    }
  }
}
