/*
 * The tab's sections are DalbeDexGroup objects, and inflateInto binds each of them to the tab so
 * they can add their rows. Sections call back into resetSection, focusSection and clearRows when a
 * row is selected. With m_multi set, these act on all sections, so selecting a row in one drops
 * the selection in the others. commitAll pushes edited values into every section, and
 * scrollToSelected needs inflateInto to have run first.
 */
package app.dalbedex;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;


/**
 * Renders the tab content and links its sections with their rows.
 */
public class DalbeDexTab {
    public final int m_tabId;
    public final int m_layout;
    /**
     * When true, the sections are linked, so resetting or refocusing acts on all of them.
     */
    public final boolean m_multi;
    public final DalbeDexGroup[] m_sections;
    /**
     * Set by inflateInto and null before it.
     */
    public ViewGroup m_container;

    /**
     * Single-section tab using the base tab layout.
     */
    public DalbeDexTab(int tabId, boolean multi, DalbeDexGroup section) {
        this(tabId, R.layout.chain_settings_base_tab, multi, section);
    }

    public DalbeDexTab(int tabId, int container, boolean multi, DalbeDexGroup... sections) {
        m_tabId = tabId;
        m_layout = container;
        m_multi = multi;
        m_sections = sections;
    }

    public void commitAll() {
        for (DalbeDexGroup section : m_sections) {
            section.commitEditedValue();
        }
    }

    /**
     * Drops the row selection in the given section, or in all sections when
     * the tab holds several linked sections.
     *
     * @param section   affected section
     * @param keepValue whether the selected values are kept
     */
    public void resetSection(DalbeDexGroup section, boolean keepValue) {
        if (m_multi) {
            // we need to reset all sections whenever user activate a row
            for (DalbeDexGroup otherSection : m_sections) {
                otherSection.deselectAll();
                if (!keepValue) {
                    otherSection.clearSelectedValue();
                }
            }
        } else {
            section.deselectAll();
            if (!keepValue) {
                section.clearSelectedValue();
            }
        }
    }

    public boolean hasSection(String key) {
        for (DalbeDexGroup section : m_sections) {
            if (CommonUtils2.equalStrings(section.getKey(), key)) {
                return true;
            }
        }
        return false;
    }

    public ViewGroup getContainer() {
        return m_container;
    }

    public ViewGroup inflateInto(ViewGroup dialogContainer) {
        LayoutInflater inflater = LayoutInflater.from(dialogContainer.getContext());
        // Inflated without attaching to dialogContainer; the caller adds the returned view.
        m_container = (ViewGroup) inflater.inflate(m_layout, dialogContainer, false);
        for (DalbeDexGroup section : m_sections) {
            section.bindTo(m_container, this);
        }
        return m_container;
    }

    /**
     * Only the first section with an active row counts: the container scrolls vertically to that
     * row's computed position and later sections are ignored.
     */
    public void scrollToSelected() {
        for (DalbeDexGroup group : m_sections) {
            DalbeDexRow row = group.findFilledRow();
            if (row != null) {
                ViewGroup rowView = row.getRowView();
                if (getContainer() != null && rowView != null) {
                    Point p = new Point();
                    BaseUIUtil.computeAbsolutePosition(getContainer(), rowView.getParent(), rowView, p);
                    getContainer().scrollTo(0, p.y);
                } else {
                    // Reached when inflateInto hasn't run or the row has no view yet.
                    CommonUtils2.logErrorMessage("DalbeDexTab.navigateToSelectedRow has been called before the UI is initialized!");
                }
                break;
            }
        }
    }

    public void focusSection(DalbeDexGroup parent) {
        // In linked mode the first section that can pick a row from its remembered value wins,
        // even if it isn't parent; otherwise only parent is tried.
        if (m_multi) {
            // let's try to focus the first matching row
            for (DalbeDexGroup section : m_sections) {
                if (section.selectMatchingRow()) {
                    break;
                }
            }
        } else if (parent != null) {
            parent.selectMatchingRow();
        }
    }

    public DalbeDexGroup[] getSections() {
        return m_sections;
    }

    public int getTabId() {
        return m_tabId;
    }

    /**
     * Refreshes every row of every section.
     */
    public void clearRows() {
        for (DalbeDexGroup group : m_sections) {
            group.resetRows();
        }
    }
}
