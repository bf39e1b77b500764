package atws.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contract3.ContractMessage2;
import atws.activity.main.RootContainerActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.QueryContractSubscription;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;

/**
 * The quotes and contract search jobs, logged in through the stand-in: the watchlist page shows
 * the stand-in's columns, its add entry opens the contract search, which lists the stand-in's
 * contracts for a symbol and none for a symbol it doesn't know.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void watchlistShowsColumnsAndSearchListsMatchingContracts() throws Exception {
        m_app = LoggedInApp.start();
        RootContainerActivity main = (RootContainerActivity) m_app.main();
        settle(main);
        // the watchlist page is the main screen's first page; its header holds the descriptor's columns
        assertTrue(main.fragment() instanceof QuotesFragment);
        for (String column : new String[] {"Instrument", "Last", "Change", "Bid", "Ask"}) {
            assertNotNull(column, LoggedInApp.findText(main.getWindow().getDecorView(), column));
        }

        // the page's Add instrument entry opens the contract search
        ((QuotesFragment) main.fragment()).onAddQuote();
        QueryContractActivity search = (QueryContractActivity) m_app.next().get();
        settle(search);
        search("AA", search);
        // the stand-in's contracts whose symbol starts so: the stock and its option
        assertEquals(m_app.server.getState().search("AA").size(), search.getSubscription().contractList.size());
        assertTrue(symbols(search).startsWith("AAPL"));
        assertNotNull(LoggedInApp.findText(search.findViewById(R.id.type_ahead_result_list), "AAPL"));

        // a symbol that the stand-in doesn't know lists nothing
        search("ZZZ", search);
        assertEquals("", symbols(search));
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static void search(String text, QueryContractActivity search) throws Exception {
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
    }

    /** The symbols of the search's results, as the app parsed the stand-in's answer. */
    private static String symbols(QueryContractActivity search) {
        StringBuilder symbols = new StringBuilder();
        QueryContractSubscription<?> subscription = search.getSubscription();
        if (subscription.contractList != null) {
            for (ContractMessage2 row : subscription.contractList) {
                symbols.append(symbols.length() > 0 ? "," : "").append(row.getTradingClass());
            }
        }
        return symbols.toString();
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            LoggedInApp.frames(activity);
        }
    }
}
