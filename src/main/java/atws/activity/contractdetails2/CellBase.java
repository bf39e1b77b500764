package atws.activity.contractdetails2;

import atws.shared.persistent.CdSection;
import atws.shared.ui.table.ExpandableHolder;

/**
 * One row of the contract details section editor: a section and whether it is shown.
 */
public class CellBase implements ExpandableHolder {
    private final CdSection m_section;
    private boolean m_shown;
    private boolean m_expanded;

    public CellBase(CdSection section, boolean shown) {
        m_section = section;
        m_shown = shown;
    }

    public CdSection getSection() {
        return m_section;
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
        return m_shown;
    }

    @Override
    public boolean isSelected() {
        return m_shown;
    }

    @Override
    public void setSelected(boolean selected) {
        m_shown = selected;
    }

    @Override
    public boolean isExpanded() {
        return m_expanded;
    }

    @Override
    public void setExpanded(boolean value) {
        m_expanded = value;
    }
}
