/*
 * Lays out read-only label/value rows describing an order across three columns: two side by side
 * and a third of full width. populate reads the order from the subscription and calls one addX
 * method per field; each formats its value and goes through addRow or addFieldToLeastFullColumn to
 * addField. Rows are found by tag, so adding a tag that already exists only replaces its value
 * text. After layout, listeners measure each row in the first two columns and move any whose text
 * does not fit into the third column, then rebalance the other two.
 */
package app.posttrade;

import static app.resources.AndroidResources.getString;

import account.AllocationAccount;
import account.AllocationMethods;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.contract3.SecType;
import app.lorrevik.PostTradeExperienceSubscription;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.app.R;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.QuantityEntryField;

import alerts.ManualOrderTimeBase;

import control.OrderSide;
import control.PriceRule;
import control.PriceValue;

import java.util.Date;

import orders.Order;
import orders.OrderOriginators;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;


public class OrderFieldsPanel {
	public final ViewGroup column1;
	public final ViewGroup column2;
	public final ViewGroup column3;

	public OrderFieldsPanel(@NonNull View view) {
		column1 = (ViewGroup) view.findViewById(R.id.order_fields_column_1);
		column2 = (ViewGroup) view.findViewById(R.id.order_fields_column_2);
		column3 = (ViewGroup) view.findViewById(R.id.order_fields_column_3);

		// Empties the columns so the panel starts with no rows left in the inflated layout.
		clearColumns();
	}

	public void clearColumns() {
		if (column2 != null) {
			column2.removeAllViews();
		}

		if (column1 != null) {
			column1.removeAllViews();
		}

		if (column3 != null) {
			column3.removeAllViews();
		}
	}

	/**
	 * Looks up the value view by tag and the label by tag plus "_lb"; when the value view exists
	 * only its text changes and the label stays as it was, otherwise a new row is inflated,
	 * styled, tagged and added.
	 */
	public final void addField(@NonNull ViewGroup parent, String label, String value, String tag) {
		TextView valueField = ((TextView)parent.findViewWithTag(tag));
		TextView labelField = (TextView)parent.findViewWithTag(tag + "_lb");

		if (valueField != null) {
			valueField.setText(value);
		} else {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View field = inflater.inflate(R.layout.post_trade_label_value, null);
			labelField = (TextView)field.findViewById(R.id.label);
			labelField.setTextAppearance(R.style.oe_post_trade_ord_field_label);
			labelField.setText(label);
			labelField.setTag(tag + "_lb");

			valueField = ((TextView)field.findViewById(R.id.value));
			valueField.setTextAppearance(R.style.oe_post_trade_ord_field_value);
			valueField.setTag(tag);
			valueField.setText(value);
			parent.addView(field);
			final int margin = AndroidResources.getDimensionPixels(R.dimen.post_trade_experience_order_fields_gap);
			// Read after addView because a view inflated with a null root has no params until the
			// parent supplies defaults; the cast needs the parent's params to support margins.
			final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)field.getLayoutParams();
			p.topMargin = margin;
			p.bottomMargin = margin;
		}

		// Rows already in the third column are not watched, since that column is where rows that
		// overflow are moved.
		if (parent != column3) {
			prepareListenerToDetectNoEnoughSpace(parent, label, value, tag, valueField);
			prepareListenerToDetectNoEnoughSpace(parent, label, value, tag, labelField);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public final void addFieldToLeastFullColumn(String label, String text, String tag) {
		ViewGroup target = null;
		if (column2.findViewWithTag(tag) != null) {
			target = column2;
		} else if (column1.findViewWithTag(tag) != null) {
			target = column1;
		} else if (column3.findViewWithTag(tag) != null) {
			target = column3;
		}

		if (target == null) {
			target = column2.getChildCount() < column1.getChildCount() ? column2 : column1;
		}

		addField(target, label, text, tag);
	}

	public final void addRow(String label, String text) {
		// The label doubles as the tag, so calling again with the same label updates that row.
		addFieldToLeastFullColumn(label, text, label);
	}

	/**
	 * Moves at most one row per call. Example: column1 with 4 rows and column2 with 1 differ by 3,
	 * so column1's first row moves to column2, giving 3 and 2; the third column's count is never
	 * considered.
	 */
	public final void balanceColumns() {
		final int columnSize = column2.getChildCount();
		final int column1Size = column1.getChildCount();
		// a single row in the second column moves to the full-width third column
		if (column1Size == 0 && columnSize == 1) {
			final View child = column2.getChildAt(0);
			column2.removeView(child);
			column3.addView(child);
		} else if (column1Size == 1 && columnSize == 0) {
			// opposite case
			final View child = column1.getChildAt(0);
			column1.removeView(child);
			column3.addView(child);
		} else if ((column1Size > 0) && (column1Size > columnSize) && (column1Size - columnSize > 1)) {
			// a difference of one is left as is; a larger one moves a row from the first column to the second
			final View item = column1.getChildAt(0);
			column1.removeView(item);
			column2.addView(item);
		} else if ((columnSize > 0) && (columnSize > column1Size) && (columnSize - column1Size > 1)) {
			// the second column has at least two rows more than the first - move a row to the first column
			final View item = column2.getChildAt(0);
			column2.removeView(item);
			column1.addView(item);
		}
	}

	/**
	 * This listener prepared to detect either text view content doesn't fit to corresponding view hierarchy.
	 * Than we have to move this hierarchy(value and field text view's with shared parent) to a full screen width(third column).
	 */
	public final void prepareListenerToDetectNoEnoughSpace(final @NonNull ViewGroup parent, final String label, final String value, final String tag, final TextView view) {
		// The listener is attached through the row that holds both the label and the value, since
		// that row is what gets moved.
		final View root = (View) view.getParent();
		final ViewTreeObserver observer = root.getViewTreeObserver();
		if (!observer.isAlive()) {
			return;
		}

		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				final int width = view.getWidth();
				if (width <= 0 || !observer.isAlive()) {
					// not laid out yet or observer is no longer alive
					return;
				}

				// Removed on the first layout with a real width, so each view is measured once.
				observer.removeOnGlobalLayoutListener(this);

				// Calculation using a set of component's View properties.
				final Paint paint = view.getPaint();
				// Full text width plus horizontal padding compared with the laid-out width: text
				// of 180 pixels with 8 pixels of padding on each side gives 196, which exceeds a
				// width of 150 and moves the row.
				final float textWidth = paint.measureText(view.getText().toString())
						+ view.getPaddingLeft() + view.getPaddingRight();
				if (textWidth > width) {
					// There is no enough space to draw all views on the screen
					if (column3 != view.getParent()) {
						// Removes the whole row from its column and rebuilds it in the third
						// column through addField, then evens out the two columns it left.
						parent.removeView((View) view.getParent());
						addField(column3, label, value, tag);
						balanceColumns();
					} else {
						CommonUtils2.logWarning("prepareListenerToDetectNoEnoughSpace:" + label + "|" + value + " already moved.");
					}
				}
			}
		});
	}

	public final void addAccount(final AllocationAccount account) {
		if (account != null) {
			addRow(getString(R.string.ACCOUNT), account.getDisplayAlias());
		}
	}

	public final void addAction(OrderSide side, final boolean isFill) {
		// A filled order shows the side's second name, any other order its label.
		addRow(getString(R.string.ACTION), isFill ? side.getSecondName() : side.getLabel());
	}

	public final void addAlgorithm(final Order order) {
		final String algorithm = order.getAlgorithm();
		if (CommonUtils2.isNotBlank(algorithm)) {
			addRow(getString(R.string.ALGORITHM), algorithm);
		}
	}

	public final void addAllocationMethod(final Order order) {
		final Object am = order.getAllocationMethod();
		if (am != null) {
			// AllocationMethods values show their display value; any other type is shown as its
			// string.
			final String displayValue = am instanceof AllocationMethods ? ((AllocationMethods)am).getDisplayValue() : CommonUtils2.toStringSafe(am);
			addRow(getString(R.string.ALLOCATION_METHOD), displayValue);
		}
	}

	public final void addDisplay(final Order order) {
		final Object displayPriceObj = order.getDisplaySize();
		String visibleText = null;
		// Non-Double sizes are shown as strings; a Double or null goes through toSpecialText, and
		// if that gives nothing a Double falls back to its own string. Unlike most fields, this
		// row is added even when the order has no display size.
		if (displayPriceObj != null && !(displayPriceObj instanceof Double)) {
			visibleText = CommonUtils2.toStringSafe(displayPriceObj);
		} else {
			final Double displayPrice = (Double)displayPriceObj;
			visibleText = QuantityEntryField.toSpecialText(displayPrice);
			if (visibleText == null && displayPrice != null) {
				visibleText = displayPrice.toString();
			}
		}

		addRow(getString(R.string.DISPLAY), visibleText);
	}

	/**
	 * The calls run in a fixed order, and each new row goes to the least full column at the moment
	 * it is added, so this order decides where rows land. isFill is true only when the status text
	 * equals "Filled".
	 */
	public void populate(@NonNull PostTradeExperienceSubscription experience) {
		final Order order = experience.getOrderEntryData();
		final boolean isFill = CommonUtils2.equalStrings("Filled", CommonUtils2.toStringSafe(order.getStatus()));
		final OrderSide side = OrderSide.fromCode(CommonUtils2.toStringSafe(order.getSide()));
		final SecType secType = experience.getSecType();

		final Object orderType = order.getOrderType();
		// Only an OrderType yields a token; any other object leaves it null, so addOrderType falls
		// back to the raw value's string.
		final OrderTypeToken orderTypeToken = orderType instanceof OrderType ? ((OrderType) orderType).getToken()
				: null;
		final OrderRulesResponse orderRules = experience.getOrderRules();

		// Action
		addAction(side, isFill);
		// Quantity
		addQuantity(order, isFill, orderRules, secType, side);
		// Algorithm
		addAlgorithm(order);
		// Order type
		addOrderType(orderTypeToken, orderType);
		// Price
		addPrice(order, orderRules, orderTypeToken);
		// Stop Price
		addStopPrice(order, orderRules, orderTypeToken);
		// Time In Force
		addTif(order);
		// Display
		addDisplay(order);
		// Outside RTH
		addOutsideRth(order);
		// Use Price Management Algorithm
		addPriceManagement(order);
		// Trailing Amount
		addTrailingAmount(order, orderRules);
		// REL offset
		addRelOffset(order);
		// REL PRC offset
		addRelPrcOffset(order, orderRules);
		// Manual Order Time
		addManualOrderTime(order);
		// Account
		addAccount((AllocationAccount) order.getAccount());
		// Allocation method
		addAllocationMethod(order);
		// Order Originator
		addOriginator(order);
	}

	public final void addManualOrderTime(Order order) {
		final Object rawTime = order.getManualOrderTime();
		if (rawTime != null) {
			// A value that does not parse leaves time at 0, which the check below rejects, so no
			// row is added: "abc" gives 0 and nothing is shown.
			long time = 0l;
			try {
				time = Long.parseLong(CommonUtils2.toStringSafe(rawTime));
			} catch (Exception ignored) {
				// NOP
			}

			// Zero, Long.MAX_VALUE and negative values are skipped; a positive value is read as
			// milliseconds by Date.
			if (!CommonUtils2.isZeroOrMaxLong(time) && time > 0) {
				Date date = new Date(time);
				String dateString = ManualOrderTimeBase.DATE_FORMAT.format(date);
				String timeString = ManualOrderTimeBase.TIME_FORMAT.format(date);
				addRow(getString(R.string.MANUAL_ORDER_TIME), dateString + " " + timeString);
			}
		}
	}

	public final void addOriginator(final Order order) {
		final Object am = order.getOrderOriginator();
		if (am != null) {
			String orderOriginator = null;
			// A Character or a one-character String is mapped to a display name, so "A" goes
			// through toDisplayName('A'). Longer strings such as "AB", other types, and a null
			// display name all fall back to the raw value's string.
			if (am instanceof Character) {
				orderOriginator = OrderOriginators.toDisplayName((Character) am);
			} else if (am instanceof String && am.toString().length() == 1) {
				orderOriginator = OrderOriginators.toDisplayName(am.toString().charAt(0));
			}

			String stringBlank = orderOriginator == null ? CommonUtils2.toStringSafe(am) : orderOriginator;

			addRow(getString(R.string.ORDER_ORIGINATOR), stringBlank);

		}
	}

	public final void addOrderType(final OrderTypeToken orderTypeLabel, final Object orderType) {
		String displayedOrderType = orderTypeLabel != null ? orderTypeLabel.getLabel() : CommonUtils2.toStringSafe(orderType);
		addRow(getString(R.string.ORDER_TYPE), displayedOrderType);
	}

	public final void addOutsideRth(final Order order) {
		final Object isOutsideRth = order.getOutsideRth();
		// The row appears only when the value equals Boolean.TRUE; false or any other value omits
		// it.
		if (isOutsideRth != null && CommonUtils2.equalObjects(Boolean.TRUE, isOutsideRth)) {
			addRow(getString(R.string.OUTSIDE_RTH), getString(R.string.YES));
		}
	}

	public final void addPriceManagement(final Order order) {
		final Object usePriceManagementAlgo = order.getUsePriceManagementAlgo();
		if (usePriceManagementAlgo != null && CommonUtils2.equalObjects(Boolean.TRUE, usePriceManagementAlgo)) {
			addRow(getString(R.string.USE_PRICE_MANAGEMENT_ALGO), getString(R.string.YES));
		}
	}

	/**
	 * A filled order whose filled amount is zero or the maximum double shows the total instead.
	 * For example, Filled with filled 0 and total 100 shows 100, and a null amount is formatted as
	 * 0. The label is the rules' price label when that is not blank, but the tag is always the
	 * Quantity string, so the row is found again whatever label it shows.
	 */
	public final void addQuantity(Order order, boolean isFill, final OrderRulesResponse orderRules, final SecType secType, final OrderSide side) {
		final Number totalQty = (Number)order.getTotalQuantity();
		final boolean isCashQtyOrder = CommonUtils2.booleanOrDefault(order.isCashQuantity(), false);
		final Number filledAmount = (Number)order.getFilledQuantity();

		final Number actualAmount;
		if (isFill && filledAmount != null && CommonUtils2.isZeroOrMaxDouble(filledAmount.doubleValue()) && totalQty != null) {
			actualAmount = totalQty;
		} else {
			actualAmount = filledAmount;
		}

		final String sizeLabel = orderRules != null ? orderRules.getSizeLabel() : null;
		final String priceLabel = orderRules != null ? orderRules.getPriceLabel() : null;

		addFieldToLeastFullColumn(!CommonUtils2.isNotBlank(priceLabel) ? getString(R.string.QUANTITY) : priceLabel,
				OrderRulesResponse.formatAmount(actualAmount != null ? actualAmount.doubleValue() : 0, false,
						sizeLabel, secType,
						orderRules != null ? orderRules.getAmountLabel() : "",
						isCashQtyOrder, side.getCode(), false, orderRules != null ? orderRules.getSizeFormat() : null),
				getString(R.string.QUANTITY));
	}

	public final void addRelOffset(final Order order) {
		Object relOffset = order.getRelOffset();
		if (relOffset != null) {
			addRow(getString(R.string.REL_OFFSET), CommonUtils2.toStringSafe(relOffset));
		}
	}

	public final void addRelPrcOffset(final Order order, final OrderRulesResponse orderRules) {
		Object relprcoffset = order.getRelPrcOffset();
		if (relprcoffset != null) {
			String formattedValue = CommonUtils2.toStringSafe(relprcoffset);
			// Only a Double is formatted through a price rule, falling back to the default rule
			// when the order rules give none; if no PriceValue results, the plain string is kept.
			if (relprcoffset instanceof Double) {
				PriceRule priceRule = orderRules != null ? orderRules.getPriceRules() : null;
				if (priceRule == null) {
					priceRule = PriceRule.createDefault();
				}
				PriceValue priceValue = priceRule.toPriceValueOrNull((Double) relprcoffset);
				if (priceValue != null) {
					formattedValue = priceValue.toString();
				}
			}

			addRow(getString(R.string.REL_PRC_OFFSET), formattedValue);
		}
	}

	public final void addTrailingAmount(final Order order, final OrderRulesResponse orderRules) {
		Object trailingAmount = order.getTrailingAmount();
		if (trailingAmount != null) {
			Object trailingUnit = order.getTrailingUnit();
			// A Double is formatted by the order rules' price rules only when rules exist;
			// otherwise the raw value's string is used, and the unit follows after a space.
			String tamountstr = trailingAmount instanceof Double && orderRules != null
					? CommonUtils2.toStringSafe(orderRules.getPriceRules().toPriceValueOrNull(((Double) trailingAmount)))
					: CommonUtils2.toStringSafe(trailingAmount);
			addRow(getString(R.string.TRAILING_AMOUNT), tamountstr + " " + CommonUtils2.toStringSafe(trailingUnit));
		}
	}

	public final void addPrice(final Order order, final OrderRulesResponse orderRules, final OrderTypeToken orderTypeToken) {
		// Mid-price orders show the price cap, or the None text when absent; every other type
		// shows the limit price only when one is set.
		if (CommonUtils2.equalObjects(orderTypeToken, OrderTypeToken.midPriceToken)) {
			Object priceCap = order.getPriceCap();
			String stringPrice = priceCap != null ? CommonUtils2.toStringSafe(priceCap) : getString(R.string.NONE);
			addRow(getString(R.string.PRICE_CAP), stringPrice);
		} else {
			Object price = order.getLimitPrice();
			if (price != null) {
				String formattedPrice = price instanceof Double && orderRules != null
						? orderRules.getPriceRules().toPriceValueOrNull(((Double) price)).toString() : CommonUtils2.toStringSafe(price);
				addRow(getString(R.string.LIMIT_PRICE), formattedPrice);
			}
		}
	}

	public final void addStopPrice(final Order order, final OrderRulesResponse orderRules, final OrderTypeToken orderTypeToken) {
		final Object stopPrice = order.getStopPrice();
		if (stopPrice != null) {
			final String stopPriceLabel = getString(R.string.STOP_PRICE);
			// Trigger price types show a different label, but the tag stays the Stop Price text so
			// either label maps to the same row.
			addFieldToLeastFullColumn(OrderEntryDataHolder.isTriggerPriceType(orderTypeToken) ? getString(R.string.TRIGGER_PRICE) : stopPriceLabel,
					stopPrice instanceof Double && orderRules != null ? orderRules.getPriceRules().toPriceValueOrNull((Double)stopPrice).toString() : CommonUtils2.toStringSafe(stopPrice),
					stopPriceLabel);
		}
	}

	public final void addTif(final Order order) {
		// The row is always added, with the label of whatever TimeInForce the text parses to.
		final String tif = CommonUtils2.toStringSafe(order.getTimeInForce());
		addRow(getString(R.string.TIF), TimeInForce.parse(tif, true).getLabel());
	}
}
