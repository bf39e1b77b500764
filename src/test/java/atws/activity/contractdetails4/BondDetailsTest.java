package atws.activity.contractdetails4;

import static atws.app.LoggedInApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.contract3.ComboContract;
import app.orders.Contract;
import app.text.CommonUtils2;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import contract.item.QuotePersistentItem;
import control.Control;
import control.Record;

import server.LoginJob;

/**
 * A bond's details, logged in through the stand-in as a user who may trade bonds: the price
 * panel's ask yield shows the record's ask yield, not its market value.
 */
@RunWith(RobolectricTestRunner.class)
public class BondDetailsTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void bondDetailsShowAskYield() throws Exception {
        LoginJob.USER_FEATURES.put("bonds", ",BOND_TRADING");
        m_app = LoggedInApp.start("bonds");
        Contract bond = new Contract(new QuotePersistentItem.Builder(new ComboContract("800000101@SMART")).setUnderlying("IBM").setSecType("BOND").build());
        ActivityController<? extends Activity> details = UserSteps.open(new Intent(m_app.main(), ContractDetailsActivity4.class).putExtra("atws.contractdetails.data", bond));
        Record record = Control.getInstance().getRecord(new ComboContract("800000101@SMART"));
        for (long end = System.currentTimeMillis() + 30000; (record.getBid() == null || record.getMarketValue() == null) && System.currentTimeMillis() < end; ) {
            settle(details.get());
        }
        settle(details.get());
        assertNotNull(record.getMarketValue());
        assertEquals(CommonUtils2.nullToEmpty(record.getAskYield()), ((TextView) details.get().findViewById(R.id.askYieldValue)).getText().toString());
        details.pause().stop().destroy();
    }
}
