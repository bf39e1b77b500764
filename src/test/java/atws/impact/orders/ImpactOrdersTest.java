package atws.impact.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.search.ImpactQueryContractActivity;

/**
 * Impact (its JVM's app.type): the watchlist's Add instrument opens Impact's search; a symbol the
 * stand-in doesn't know finds nothing, a known one lists the stand-in's contracts; the chosen stock
 * joins the watchlist with its quote, its row opens its details, whose Buy opens Impact's order entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImpactOrdersTest {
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
    public void searchOpensTheInstrumentAndItsOrderEntry() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        settle(main);
        main.findViewById(R.id.add_contract_button).performClick();
        Activity search = m_app.next().get();
        assertEquals(ImpactQueryContractActivity.class, search.getClass());
        settle(search);
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        // a symbol that the stand-in doesn't know: no contract
        editor.setText("ZZZ");
        settle(search);
        assertTrue(((ImpactQueryContractActivity) search).getSubscription().contractList.isEmpty());
        // the stand-in's contracts whose symbol starts so, under the list's header row
        editor.setText("AAPL");
        settle(search);
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        int found = m_app.server.getState().search("AAPL").size();
        assertEquals(found, ((ImpactQueryContractActivity) search).getSubscription().contractList.size());
        assertEquals(found + 1, list.getAdapter().getItemCount());
        Intent searchIntent = search.getIntent();
        list.getChildAt(1).performClick();
        for (int i = 0; i < 5 && !search.isFinishing(); i++) {
            settle(search);
        }
        assertTrue(search.isFinishing());

        // the chosen stock goes back to the watchlist page, which lists it with the stand-in's quote
        m_app.backToMain();
        Shadows.shadowOf(main).receiveResult(searchIntent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        m_app.currentController().pause().resume();
        settle(main);
        View rows = main.findViewById(R.id.quotes_list);
        assertNotNull(LoggedInApp.findText(rows, "AAPL"));
        // a tapped row opens the instrument's details with the stand-in's quote
        m_app.tap("AAPL");
        settle(main);
        if (Shadows.shadowOf(main).peekNextStartedActivity() == null) {
            m_app.tap("AAPL");
            settle(main);
        }
        Activity details = m_app.next().get();
        settle(details);
        assertEquals("AAPL", ((TextView) details.findViewById(R.id.descriptionHeader)).getText().toString());
        double last = m_app.server.getState().last(265598);
        assertEquals(last, Double.parseDouble(((TextView) details.findViewById(R.id.priceBody)).getText().toString()), last * 0.01);
        // its Buy button opens Impact's order entry for the instrument
        details.findViewById(R.id.btn_buy).performClick();
        Intent order = m_app.nextIntent();
        assertEquals(ImpactOrderEditActivity.class.getName(), order.getComponent().getClassName());
        assertEquals('B', order.getCharExtra("atws.act.contractdetails.orderSide", ' '));
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            LoggedInApp.frames(activity);
        }
    }
}
