/*
 * Value object for a separator entry among trade page counter columns, described by a separator id
 * and an inline flag. Every instance reports the shared Separator type id, so separators are told
 * apart only by equals and hashCode, which both use the two fields.
 */
package atws.activity.tradelaunchpad;

public final class SeparatorColumn implements TradePageCounterColumn {

    public final int separatorId;
    public final boolean inline;

    public SeparatorColumn(int separatorId, boolean inline) {
        this.separatorId = separatorId;
        this.inline = inline;
    }

    @Override
    public int getColumnId() {
        return TradePageCounterColumn.Type.Separator.getId();
    }

    public final int getSeparatorId() {
        return separatorId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SeparatorColumn)) {
            return false;
        } else {
            SeparatorColumn scOther = (SeparatorColumn) other;
            if (this.separatorId != scOther.separatorId) {
                return false;
            } else {
                return this.inline == scOther.inline;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example: id 2 inline gives 2*31+1 = 63, while id 2 not inline gives 62.
        return Integer.hashCode(this.separatorId) * 31 + (this.inline ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Separator(id=" + this.separatorId + ", isInline=" + this.inline + ')';
    }
}
