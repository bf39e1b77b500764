/*
 * Portfolio table row backed by one PositionData record. Every accessor reads straight from that
 * record, so replacing the position through setContract, or changing the record elsewhere, changes
 * what the row reports.
 */
package rows;

import app.contract3.ComboContract;
import app.contract3.SecType;

import portfolio.Position;
import portfolio.PositionData;

public abstract class PortfolioRow
        extends PortfolioRowBase {
    public PositionData data2;

    @Override
    public String getCode() {
        return this.data2.getSymbol();
    }

    @Override
    public String getLegacyName() {
        return this.data2.getLocalSymbol();
    }

    @Override
    public String getSubtitle() {
        // Null when the record has no combo contract; otherwise the contract's unique key.
        if (this.data2.getConidEx() == null) {
            return null;
        }
        return this.data2.getConidEx().getUniqueKey();
    }

    @Override
    public boolean isHeader() {
        // A row counts as a header only when its position exists and is a combo.
        return this.data2.getPosition() != null && this.data2.getPosition().isCombo();
    }

    @Override
    public boolean isEnabled() {
        // Always false, whatever the record holds.
        return false;
    }

    @Override
    public SecType getSource() {
        return this.data2.getSecType();
    }

    @Override
    public ComboContract getExtra() {
        return this.data2.getConidEx();
    }

    @Override
    public Position getTarget() {
        return this.data2.getPosition();
    }

    /**
     * True only when the position exists and is restricted.
     */
    public boolean isTradable() {
        return this.data2.getPosition() != null && this.data2.getPosition().isRestricted();
    }

    @Override
    public String getTag() {
        return this.data2.getExchange();
    }

    public boolean isSubscribable() {
        // True only when the position exists and has special status.
        return this.data2.getPosition() != null && this.data2.getPosition().isSpecialStatus();
    }

    public void setContract(Position position) {
        this.data2.setPosition(position);
    }

    @Override
    public String getKey() {
        return this.data2.getCurrency();
    }

    public PositionData getData2() {
        return this.data2;
    }

    /**
     * Starts from a new record that holds only the given position.
     */
    public PortfolioRow(Position position) {
        this.data2 = new PositionData();
        this.data2.setPosition(position);
    }

    /**
     * Keeps the caller's record itself, so later changes to it show through this row.
     */
    public PortfolioRow(PositionData positionData) {
        this.data2 = new PositionData();
        this.data2 = positionData;
    }
}
