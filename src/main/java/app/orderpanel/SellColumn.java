/*
 * Mirror of BuyColumn that reads the model's right margin, bottom margin and label text, and the
 * panel's offsetY; each call reads the panel's current model.
 */
package app.orderpanel;

public class SellColumn extends OrderPanel.Column {
    public final OrderPanel orderPanel;

    public SellColumn(OrderPanel orderPanel) {
        // The qualified super call binds this inner-class instance to the given panel.
        orderPanel.super();
        this.orderPanel = orderPanel;
    }

    @Override
    public int getCode() {
        return OrderPanel.getModel(this.orderPanel).getRightMargin();
    }

    @Override
    public int getMask() {
        return OrderPanel.getModel(this.orderPanel).getBottomMargin();
    }

    @Override
    public int getOffset() {
        return OrderPanel.getOffsetY(this.orderPanel);
    }

    @Override
    public String getCaption() {
        return OrderPanel.getModel(this.orderPanel).getLabelText();
    }
}
