package app.contract2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.contract3.ComboContract;
import app.model.DisplayItem;
import app.resources.AndroidResources;
import atws.app.TwsAppConfig;
import atws.shared.persistent.TwsPersistentSettings;
import contract.item.QuotePersistentItem;
import control.Record;
import utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImpactPriceChangeColumnTest {

    @Before
    public void setUp() {
        AndroidResources.initInstance(RuntimeEnvironment.getApplication());
        TwsPersistentSettings.initialize(RuntimeEnvironment.getApplication());
        AppConfig.setInstance(new TwsAppConfig(RuntimeEnvironment.getApplication()));
    }

    /** A row of a contract with this description. */
    private static DisplayItem row(String conidEx, String description) {
        DisplayItem row = new DisplayItem(new QuotePersistentItem(new ComboContract(conidEx)));
        Record record = new Record(new ComboContract(conidEx));
        record.contractDescription = description;
        row.recordInfo = record;
        return row;
    }

    @Test
    public void sortingByTheColumnOrdersRowsByTheTextItShows() {
        ImpactPriceChangeColumn column = new ImpactPriceChangeColumn("is.pc", 30, "Last");
        Object apple = column.getValue(row("265598@SMART", "APPLE INC"));
        Object microsoft = column.getValue(row("272093@SMART", "MICROSOFT CORP"));
        assertTrue(column.getComparator().compareValues(apple, microsoft) < 0);
    }

    @Test
    public void aRecordWithoutItsDescriptionAndChangeYetGivesNoText() {
        ImpactPriceChangeColumn column = new ImpactPriceChangeColumn("is.pc", 30, "Last");
        DisplayItem row = row("265598@SMART", null);
        assertNull(column.getValue(row));
        assertNull(column.getPriceChangeText(row.record()));
    }
}
