package atws.impact.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static atws.app.LoggedInApp.settle;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.orders.OrderJobsTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import atws.shared.activity.orders.OrderEntryDataHolder;
import orders.OrderTypeToken;

/**
 * Impact (its JVM's app.type), a user granted POST_ORDER_STATUS_ENABLED (the stand-in's user
 * posttrade): the order placed from the instrument's Buy opens Impact's full-screen post-trade
 * screen, which follows the stand-in's fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactPostTradeTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void placedOrderOpensThePostTradeScreen() throws Exception {
        m_app = LoggedInApp.start("posttrade");
        // the stock added from Impact's search, its watchlist row opens its details
        Activity details = m_app.openFromSearch("AAPL");
        settle(details);
        // its Buy: a market order for 3, transmitted and its agreement accepted
        details.findViewById(R.id.btn_buy).performClick();
        Activity entry = UserSteps.open(m_app.nextIntent()).get();
        settle(entry);
        OrderEntryDataHolder form = (OrderEntryDataHolder) fragment(entry).dataHolder();
        form.orderTypeDropDown.setValueAndNotify(form.findOrderType(OrderTypeToken.marketToken));
        form.quantityControl.setValueAndNotify(3.0);
        OrderJobsTest.slide(entry, R.id.SliderTransmit);
        Dialog agreement = ((BaseActivity<?>) entry).onCreateDialog(94, null);
        agreement.show();
        LoggedInApp.findText(agreement.getWindow().getDecorView(), "Accept").performClick();
        settle(entry);

        // the order entry closes and Impact's post-trade screen follows the order: Filled
        assertTrue(entry.isFinishing());
        Activity postTrade = UserSteps.open(Shadows.shadowOf(entry).getNextStartedActivity()).get();
        assertEquals(ImpactPostTradeExperienceActivity.class, postTrade.getClass());
        View screen = postTrade.getWindow().getDecorView();
        for (int i = 0; i < 10 && LoggedInApp.findText(screen, "Order has status: Filled") == null; i++) {
            settle(postTrade);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/impact-post-trade.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(LoggedInApp.findText(screen, "Order has status: Filled"));
        assertNotNull(LoggedInApp.findText(screen, "Buy 3 AAPL MARKET"));
    }

    private static OrderEditFragment fragment(Activity entry) {
        for (Fragment fragment : ((FragmentActivity) entry).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderEditFragment) {
                return (OrderEditFragment) fragment;
            }
        }
        throw new AssertionError("no order entry fragment");
    }
}
