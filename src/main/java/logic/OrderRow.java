/*
 * Order row for the alerts list that also views its record as OrderDetails. The flag text is "!"
 * only when the third flag is true.
 */
package logic;

import alert.OrderDetails;
import orders.OrderRecord;

public class OrderRow extends BaseOrderRow {

	public final OrderDetails order2;

	public OrderRow(OrderRecord order, BaseOrderRow oldRow) {
		super(order, oldRow);
		// A record that is not OrderDetails makes this cast throw; a null record passes.
		order2 = (OrderDetails) order;
	}

	public OrderDetails getOrder() {
		return order2;
	}

	public String getFlagText() {
		Boolean flag = order2.getThirdFlag();
		return flag != null && flag ? "!" : "";
	}

	public Long getOrderId() {
		return order2.getOrderId();
	}

	public String getStatusText() {
		return order2.getDescription();
	}
}
