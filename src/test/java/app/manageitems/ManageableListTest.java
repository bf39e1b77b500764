package app.manageitems;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import atws.shared.ui.manageitems.IManageableItem;
import kotlin.ranges.IntRange;

public class ManageableListTest {

    private final ManageableHeaderItem m_visibleHeader = new ManageableHeaderItem("visible", "Shown");
    private final ManageableHeaderItem m_availableHeader = new ManageableHeaderItem("available", "Hidden");
    private final ManageableResetItem m_reset = new ManageableResetItem("reset");

    private ManageableList list(List<ManageableRegularItem> visible, List<ManageableRegularItem> available) {
        return new ManageableList(new ArrayList<>(visible), new ArrayList<>(available), m_visibleHeader,
                m_availableHeader, m_reset, new IntRange(1, visible.size()));
    }

    @Test
    public void displayItemsAreHeadersItemsThenReset() {
        ManageableRegularItem a = new ManageableRegularItem("a", "A", true);
        ManageableRegularItem b = new ManageableRegularItem("b", "B", true);
        ManageableRegularItem c = new ManageableRegularItem("c", "C", false);
        List<IManageableItem> items = list(Arrays.asList(a, b), Arrays.asList(c)).getDisplayItems();
        assertEquals(Arrays.<IManageableItem>asList(m_visibleHeader, a, b, m_availableHeader, c, m_reset), items);
    }

    @Test
    public void emptySectionsDropTheirHeaderAndResetNeedsAnItem() {
        ManageableRegularItem c = new ManageableRegularItem("c", "C", false);
        assertEquals(Arrays.<IManageableItem>asList(m_availableHeader, c, m_reset),
                list(new ArrayList<>(), Arrays.asList(c)).getDisplayItems());
        assertEquals(new ArrayList<IManageableItem>(), list(new ArrayList<>(), new ArrayList<>()).getDisplayItems());
    }
}
