/*
 * Column whose code, mask and caption come from the panel model's left margin, top margin and
 * label font, and whose offset is the panel's offsetX.
 */
package app.orderpanel;

public class BuyColumn extends OrderPanel.Column {
    public final OrderPanel orderPanel;

    public BuyColumn(OrderPanel orderPanel) {
        // The qualified super call binds this inner-class instance to the given panel.
        orderPanel.super();
        this.orderPanel = orderPanel;
    }

    @Override
    public int getCode() {
        return OrderPanel.getModel(this.orderPanel).getLeftMargin();
    }

    @Override
    public int getMask() {
        return OrderPanel.getModel(this.orderPanel).getTopMargin();
    }

    @Override
    public int getOffset() {
        return OrderPanel.getOffsetX(this.orderPanel);
    }

    @Override
    public String getCaption() {
        return OrderPanel.getModel(this.orderPanel).getLabelFont();
    }
}
