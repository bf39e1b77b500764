/*
 * Contract for an order record whose ids, parent link, conid and lifecycle state other code reads
 * and updates.
 */
package utils;

public interface OrderInfo {

    public void setState(int state);


    public void setOrderIds(Long[] orderIds);


    public Long getParentOrderId();


    public Long getConid();


    public Long orderId();


    public Long[] getOrderIds();


    public boolean isActive();


    public boolean isDead();

}
