/*
 * Wheel editor for an order price field in which the wheel works in per-unit values.
 * buildInitIntent divides the base and maximum price by minPrice's value. On result, lookupPrice
 * multiplies the picked value back by that quantity and rounds it with the PriceRule before
 * setting it on the field. The dialog shows itself 110 ms after construction through the owner's
 * decor view. Its height limit shrinks when the panel has extra rows.
 */
package orders.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

import atws.shared.activity.orders.AbstractOrderEntryField;
import atws.shared.activity.orders.OrderSideListener;
import atws.shared.ui.component.OrderWheelPanel;
import atws.shared.ui.component.PickerPanel;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.Action;

import control.PriceRule;
import control.PriceValue;
import control.Record;

/**
 * Wheel editor dialog for an order entry field.
 */
public class OrderWheelEditorDialog extends WheelEditorDialog implements Action {

  public boolean isLocked;
  public final PriceRule pricer;
  public final PriceValue baseQuantity;
  public final AbstractOrderEntryField<Double> quantitySubject;
  public final OrderSideListener orderSource;
  public final Record record;
  public final boolean cashEnabled;
  public final boolean sharesEnabled;

  public OrderWheelEditorDialog(
          Activity owner,
          PriceRule pricer,
          PriceValue base,
          PriceValue minPrice,
          PriceValue maxPrice,
          AbstractOrderEntryField<Double> subject,
          Record r,
          ViewGroup root,
          View sender,
          boolean cashEnabled,
          OrderSideListener orderSource,
          boolean sharesEnabled)
  {
    // The init intent is built by a static method because instance fields are not yet assigned
    // during the super call. The result listener dismisses first, then converts and stores the
    // price.
    super(owner, buildInitIntent(base, minPrice, maxPrice),
        new PriceDialog.ResultListener() {
          @Override
          public void onResult(DialogInterface d, Double result) {
            d.dismiss();
            // Uses minPrice, the same value kept as baseQuantity, to turn the per-unit result back
            // into a price.
            Double price = resolvePrice(result, minPrice.getValue(), pricer);
            subject.setValue(price);
          }
        }, root, sender);

    this.record = r;
    this.orderSource = orderSource;
    this.quantitySubject = subject;
    this.pricer = pricer;
    this.baseQuantity = minPrice;
    this.cashEnabled = cashEnabled;
    this.sharesEnabled = sharesEnabled;
    // Locked when cash is enabled or the field itself is locked. This adds the lock height in
    // getExtraHeight.
    this.isLocked = cashEnabled || subject.isLocked();

    initViews();
    // Runs after all fields above are assigned.
    initFromIntent(getIntent());
    Window root2 = owner.getWindow();
    final OrderWheelEditorDialog self = this;
    // show is posted to the owner window's decor view and runs 110 ms later instead of within the
    // constructor.
    root2.getDecorView().postDelayed(new Runnable() {
      @Override
      public void run() {
        self.showDelayed();
      }
    }, 110);
  }

  public static Double resolvePrice(Double valuesPerPrice, Double baseQuantity, PriceRule pricer) {
    return lookupPrice(valuesPerPrice, baseQuantity, pricer);
  }

  public static Double lookupPrice(Double valuesPerPrice, Double baseQuantity, PriceRule pricer) {
    final Double price;
    final PriceValue priceValue;

    // The unboxed result is compared with the markers from buildInitIntent. MIN_VALUE returns
    // MAX_SENTINEL without rounding, and MAX_VALUE maps to UNSET before rounding.
    if (valuesPerPrice == Double.MIN_VALUE) {
      return PriceRule.MAX_SENTINEL;
    }
    else {
      if (valuesPerPrice == Double.MAX_VALUE) {
        price = PriceRule.UNSET;
      }
      else {
        // For example, 2.5 per unit times a quantity of 100 gives 250, which pricer.round then
        // adjusts. Without a pricer the result is null.
        price = valuesPerPrice * baseQuantity;
      }
    }

    if (pricer != null) {
      priceValue = pricer.round(price);
    }else {
      priceValue = null;
    }

    return priceValue != null ? priceValue.getValue() : null;
  }

  /**
   * The initial information about the wheel configuration.
   */
  public static Intent buildInitIntent(PriceValue base, PriceValue minPrice, PriceValue maxPrice) {
    double basePrice = base.getValue();
    double baseQuantity = minPrice.getValue();

    Double baseValue;
    if (PriceRule.isMaxSentinel(basePrice)) {
      // The sentinel price becomes MAX_VALUE, which lookupPrice maps back to UNSET.
      baseValue = Double.MAX_VALUE;
    } else {
      // For example, a base price of 250 and a quantity of 100 give 2.5 per unit. A maximum of 500
      // becomes 5 below.
      baseValue = basePrice / baseQuantity;
    }

    TickSizeRules baseInfo = new TickSizeRules(baseValue, 1d);
    if (maxPrice != null) {
      baseInfo.setMaxValue(maxPrice.getValue() / baseQuantity);
    }
    Intent result = new Intent();
    result.putExtra("atws.activity.wheeleditor.init_info", baseInfo);
    return result;
  }

  private void showDelayed() {
    show();
  }

  @Override
  public int getHeightLimit(Intent i) {
    int baseValue = super.getHeightLimit(i);
    // Extra height is subtracted only when the panel reports extra rows.
    return ((OrderWheelPanel) getEditor()).hasExtraRows() ? baseValue - getExtraHeight() : baseValue;
  }

  public final int getExtraHeight() {
    // Adds three row heights, plus the lock height when the dialog is locked.
    int topShift = isLocked ? AndroidResources.getDimensionPixels(ResourceIds.order_wheel_lock_height) : 0;
    return AndroidResources.getDimensionPixels(ResourceIds.order_wheel_row_height) * 3
      + topShift;
  }

  public OrderWheelPanel createPanel(ViewGroup root, double base, PriceRule pricer, Record record, boolean cashEnabled, OrderSideListener orderSource, AbstractOrderEntryField<Double> subject, boolean sharesEnabled) {
    return new OrderWheelPanel(root, base, pricer, record, cashEnabled, orderSource, subject, sharesEnabled);
  }

  /**
   * Forwards apply to the editor when it supports it.
   */
  @Override
  public void run2() {
    PickerPanel<Double> editor = getEditor();
    if (editor instanceof Action) {
      ( (Action) editor).run2();
    }
  }

  @Override
  public ViewGroup createContentView(Context context) {
    int layoutId = LayoutIds2.order_wheel_editor_dialog;
    return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
  }

  @Override
  public void bindEditor(ViewGroup root) {
    // Without a pricer no editor is bound.
    if (pricer != null)
      setEditor(createPanel(root, baseQuantity.getValue(), pricer, record, cashEnabled, orderSource, quantitySubject, sharesEnabled));
  }

  @Override
  public int getPadding() { return ResourceIds.wheel_item_padding; }
  }
