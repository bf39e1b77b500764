/*
 * Table row that wraps one OrderRecord and turns its fields into display values: name, price text,
 * colours and status. The constructor takes the position and order ids from the row it replaces,
 * so a row rebuilt during a list update keeps them.
 */
package logic;

import static common.BaseUtils.hasText;
import static common.BaseUtils.isEmpty;

import app.colors.ArgbColor;

import app.contract3.ComboContract;
import app.contract3.SecType;

import app.model.BaseRow;

import orders.OrderRecord;

import orders.OrderStatusChecker;
import utils.OrderInfo;
import utils.StringUtils;

public abstract class BaseOrderRow extends BaseRow implements OrderInfo {

	public int position;
	public final OrderRecord order;
	public Long[] ids;

	/**
	 * The previous row's ids array is taken by reference, not copied, so both rows share it.
	 */
	public BaseOrderRow(OrderRecord record, BaseOrderRow oldRow) {
		this.order = record;
		if (oldRow != null) {
			ids = oldRow.getOrderIds();
			position = oldRow.getPosition();
		}
	}

	/**
	 * The state value passed in is stored as the row's position.
	 */
	@Override
	public void setState(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public String getTicker() {
		return order.getContractSortKey();
	}

	public String getAccount() {
		return order.getCompany();
	}

	public int getSideValue() {
		String s = order.getBgColor();
		// A null background colour gives WHITE; otherwise the hex text is parsed.
		return s == null ? ArgbColor.WHITE : ArgbColor.parseHex(s);
	}

	public String getDescriptionPart1OrSymbol() {
		return hasText(order.getDescription1Text()) ? order.getDescription1Text() : order.getSymbol();
	}

	public String getDisplayName() {
		// Future-eligible security types use the symbol. Other types use the resolved description,
		// then description 1 if the resolved description has no text, then the symbol.
		String companyName = SecType.isFutureEligible(order.getSecurityType())
				? order.getSymbol()
				: !hasText(order.getResolvedDescription())
						? !hasText(order.getDescription1Text()) ? order.getSymbol() : order.getDescription1Text()
						: order.getResolvedDescription();

		ComboContract conidexKey = order.getConidexKey();
		// A combo with legs gets the legs description appended after a space; for example, "ABC"
		// and "Leg text" become "ABC Leg text".
		if (conidexKey != null && conidexKey.hasLegs()) {
			String comboLegsDescription = order.getDescription4Text();
			if (!isEmpty(comboLegsDescription)) {
				companyName = StringUtils.concat3(companyName, " ", comboLegsDescription);
			}
		}
		return companyName;
	}

	public String getStatus() {
		return order.getDescription2Text();
	}

	@Override
	public void setOrderIds(Long[] ids) {
		this.ids = ids;
	}

	public int getOrderType() {
		String s = order.getFgColor();
		// A null foreground colour gives BLACK; otherwise the hex text is parsed.
		return s == null ? ArgbColor.BLACK : ArgbColor.parseHex(s);
	}

	public String getPriceText() {
		StringBuilder sb = new StringBuilder();
		String colorText = order.getBgColor();
		// With no background colour text, the filled size is shown, or "--" when it is null or
		// zero. Example: size 100 and average "12.5" give "100 @ 12.5"; size 0 and an empty
		// average give "-- @ --".
		if (isEmpty(colorText)) {
			Number mSize = order.getFilledSize();
			if (mSize == null || mSize.intValue() == 0) {
				sb.append("--");
			} else {
				sb.append(mSize.toString());
			}
		} else {
			sb.append(colorText);
		}
		sb.append(" @ ");
		String avgPriceText = order.getAvgPrice();
		sb.append(isEmpty(avgPriceText) ? "--" : avgPriceText);
		return sb.toString();
	}

	public String getDescription() {
		return order.getOrderDescription();
	}

	public String getExchange() {
		return order.getOrderDetailsShort();
	}

	public Character getLetter() {
		return order.getSide();
	}

	public String getCurrency() {
		return order.getOrderStatusSymbol();
	}

	public OrderRecord getOrderRecord() {
		return order;
	}

	@Override
	public Long getParentOrderId() {
		return order.getParentId();
	}

	@Override
	public Long getConid() {
		return order.getConid();
	}

	@Override
	public Long orderId() {
		return order.getOrderId();
	}

	@Override
	public Long[] getOrderIds() {
		return ids;
	}

	@Override
	public boolean isActive() {
		// Reports whether the order has a parent.
		return order.hasParent();
	}

	@Override
	public boolean isDead() {
		// A dead order is one the server has finished with (filled, cancelled, rejected, ...).
		return OrderStatusChecker.isFinalStatus(order.getStatus());
	}
}
