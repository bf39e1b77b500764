/*
 * Decides whether the exit strategy tool can be offered for an order. isLorreVikAvailable is a
 * yes/no gate built from the order, its side and its security type. buildLorreVikResult turns the
 * record's flag, the feature switch and the order's state into an OrderActionParams holding a
 * plain-text reason, an optional string resource id and an availability. In both methods the
 * checks run in a fixed order and the first failing one decides the result.
 */
package app.posttrade;

import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.HIDDEN;
import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;

import atws.activity.orders.OrderActionsViewModel.OrderActionAvailability;
import atws.activity.orders.PostTradeExperienceFragment.OrderActionParams;
import atws.app.R;
import atws.shared.activity.orders.OrderLeg;
import atws.shared.chart.ChartTraderModel;

import app.contract3.SecType;
import utils.CommonUtils2;

import control.AllowedFeatures;
import control.Control;
import control.OrderSide;
import control.Record;

import orders.Order;
import orders.OrderTypeToken;

public class LorreVikUtils {
	/**
	 * True only when the order supports the tool, the side is buy or sell, the security type is
	 * neither a bag nor a fund, and the order has no non-blank parent id.
	 */
	public static boolean isLorreVikAvailable(OrderSide orderSide, Order order, SecType secType) {
		if (!order.supportsLorreVik()) {
			return false;
		}

		final boolean isLongOrShort = orderSide.isBuy() || orderSide.isSell();
		if (!isLongOrShort) {
			return false;
		}

		if (SecType.isBag(secType)) {
			return false;
		}

		if (CommonUtils2.isNotBlank(order.getParentOrderId())) {
			return false;
		}

		if (SecType.isFund(secType)) {
			return false;
		}

		return true;
	}

	// availability of the exit strategy tool with the plain reason and the localized message id when it can't be used
	public static OrderActionParams buildLorreVikResult(String orderStatus, boolean isCashQtyOrder,
			OrderTypeToken orderType, Record record, Number filledQty, boolean isOrderSupportedByLorreVik) {

		Integer errorResourceId = null;
		String errorPlain = null;
		OrderActionAvailability availability = AVAILABLE;

		// Three-state flag: null makes the tool UNAVAILABLE, false hides it, and only true reaches
		// the feature switch and the order-state checks.
		Boolean lorreVikAvailable = record.isLorreVikAvailable();
		if (!isOrderSupportedByLorreVik) {
			errorResourceId = R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER;
			availability = UNAVAILABLE;
			errorPlain = "exit strategy not allowed for this order";
		} else if (lorreVikAvailable == null) {
			errorResourceId = null;
			availability = UNAVAILABLE;
			errorPlain = "unknown lorreVikAvailable";
		} else if (!lorreVikAvailable) {
			errorResourceId = null;
			availability = HIDDEN;
			errorPlain = "lorreVik is not available per Record";
		} else if (!Control.getInstance().getAllowedFeatures().allowLorreVik()) {
			errorResourceId = null;
			availability = HIDDEN;
			errorPlain = "AllowedFeatures: allowLorreVik not allowed: " + AllowedFeatures.EXIT_STRATEGY_TOOL;
		} else {
			String errorPlain2 = null;
			// lorreVikAvailable == true
			if (CommonUtils2.equalStrings("Cancelled", orderStatus) && (filledQty == null || filledQty.doubleValue() == 0.)) {
				errorResourceId = R.string.EXIT_STRATEGY_ORDER_CANCELLED;
				availability = UNAVAILABLE;
				errorPlain2 = "order is Cancelled";
			} else if (CommonUtils2.equalStrings("Inactive", orderStatus)) {
				errorResourceId = R.string.EXIT_STRATEGY_ORDER_INACTIVE;
				availability = UNAVAILABLE;
				errorPlain2 = "order is Inactive";
			} else if (CommonUtils2.equalStrings("Filled", orderStatus)) {
				errorResourceId = R.string.EXIT_STRATEGY_ORDER_FILLED;
				availability = UNAVAILABLE;
				errorPlain2 = "order is Filled";
			} else if (!ChartTraderModel.isChartTraderSupported(record)) {
				errorResourceId = R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED;
				availability = UNAVAILABLE;
				errorPlain2 = "chart is not supported for contract: sectype=" + record.getSecType() + "; record" + record;
			} else if (!OrderLeg.isSupportedOrderType(orderType)) {
				errorResourceId = R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED;
				availability = UNAVAILABLE;
				errorPlain2 = "order Type is not supported: " + orderType;
			} else if (isCashQtyOrder) {
				errorResourceId = atws.app.R.string.POSTTRADE_TOOLS_NOTSUPPORTED;
				availability = UNAVAILABLE;
				errorPlain2 = "CashQtyOrder";
			}

			// When no inner check fails both reason strings stay null, so the result carries
			// AVAILABLE with no reason and no resource id.
			if (errorPlain2 != null) {
				errorPlain = "exit strategy tool available per record but: " + errorPlain2;
			}
		}
		return new OrderActionParams(errorPlain, errorResourceId, availability);
	}
}
