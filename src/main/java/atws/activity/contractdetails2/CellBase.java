package atws.activity.contractdetails2;

import app.model.SimpleRow;
import app.tablekeys.KeyedRow;

import atws.shared.persistent.CdSection;

/**
 * One row of the contract details section editor: a section, and as the row's selection whether it
 * is shown.
 */
public class CellBase extends SimpleRow implements KeyedRow {
    private final CdSection m_section;

    public CellBase(CdSection section, boolean shown) {
        m_section = section;
        setSelected(shown);
    }

    public CdSection getSection() {
        return m_section;
    }

    @Override
    public String getKey() {
        return m_section.getId();
    }

    public String getLabel() {
        return m_section.getCaption();
    }

    /**
     * Only a removable section can be hidden, so only its row has a check box.
     */
    public boolean isCheckable() {
        return m_section.isRemovable();
    }

    public boolean isShown() {
        return isSelected();
    }

    /**
     * A section's row is never dropped: its selection tells whether the section is shown.
     */
    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * The expanded state of the row is its flag.
     */
    @Override
    public boolean isExpanded() {
        return isFlagged();
    }

    @Override
    public void setExpanded(boolean value) {
        setFlagged(value);
    }
}
