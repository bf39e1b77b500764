/*
 * Wraps an order type token so that its text form is the token's label, for any list that renders
 * items through toString.
 */
package app.alrafen;

import orders.OrderTypeToken;

public class OrderTypeHolder 
{
  public OrderTypeToken orderType;

  public OrderTypeHolder(OrderTypeToken orderType)
  {
    this.orderType = orderType; 
  }

  public OrderTypeToken getOrderType()
  {
    return orderType;
  }

  @Override
  public java.lang.String toString() {
    return orderType.getLabel();
  }
}
