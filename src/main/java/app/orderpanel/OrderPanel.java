/*
 * Wraps a StyleNode model as two columns. Each Column subclass reads its code, mask and caption
 * from different model fields on every call, and its offset from offsetX or offsetY. The panel's
 * own queries, such as hasData, getRowCount and getColumnCount, also pass straight through to the
 * model.
 */
package app.orderpanel;

import app.model.BaseRow;
import app.style.StyleNode;

public class OrderPanel extends BaseRow {
    public final Column buyColumn = new BuyColumn(this);
    public StyleNode model;
    public int offsetX;
    public int offsetY;
    public final Column sellColumn;
    /** No message carries these yet; opaque black and -1 are what the bid/ask row reads as "no own color". */
    public int textColor = 0xFF000000;
    public int backgroundColor = -1;

    /**
     * Subclasses supply raw values; getDisplayName and getTypeName derive display text from them.
     */
    public abstract class Column {
        public abstract String getCaption();

        public abstract int getCode();

        public abstract int getMask();

        public abstract int getOffset();

        public String getDisplayName() {
            String caption = getCaption();
            return caption == null ? "" : caption;
        }

        public String getTypeName() {
            // the low 24 bits of the code select the order type label
            int code = getCode() & 16777215;
            // Higher bits are ignored, so 61440 plus 16777216 still gives "LMT"; a code matching
            // none of the three gives empty text.
            if (code == 61440) {
                return "LMT";
            }
            if (code == 8508029) {
                return "SLMT";
            }
            if (code == 15073300) {
                return "STP";
            }
            return "";
        }
    }

    public OrderPanel(StyleNode model) {
        // buyColumn already exists from its field initializer; both columns read model lazily, so
        // assigning it afterwards is harmless.
        this.sellColumn = new SellColumn(this);
        this.model = model;
    }

    public static StyleNode getModel(OrderPanel orderPanel) {
        return orderPanel.model;
    }

    public static int getOffsetX(OrderPanel orderPanel) {
        return orderPanel.offsetX;
    }

    public static int getOffsetY(OrderPanel orderPanel) {
        return orderPanel.offsetY;
    }

    public Column getSellColumn() {
        return this.sellColumn;
    }

    public Column getBuyColumn() {
        return this.buyColumn;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public boolean hasData() {
        return this.model.isVisible();
    }

    public String getLabel() {
        // A null prefix yields empty text.
        return this.model.getPrefix() != null ? this.model.getPrefix() : "";
    }

    public int getRowCount() {
        return this.model.getBorderWidth();
    }

    public int getColumnCount() {
        return this.model.getBorderColor();
    }

    /**
     * i becomes offsetX, read by the buy column, and i2 becomes offsetY, read by the sell column.
     */
    public void setOffset(int i, int i2) {
        this.offsetX = i;
        this.offsetY = i2;
    }
}
